/*
 * Holds the per-game state used by the protocol layer: reel strips, pay table, line definitions,
 * spin results, free games, jackpot figures and double-up gamble figures, together with nested
 * value types for spin results and the gamble step. Connecting and reconnecting run a fixed
 * sequence of requests on the GameProtocol object, and each reply updates fields through the
 * shell's parser. The jackpot, pay table, reels, game lines, spin and double steps have empty
 * bodies in this class. This object is cast to GameProtocol throughout, so it only works when the
 * runtime object is a GameProtocol.
 */
package com.fenterix.gameprotocol;

import java.util.ArrayList;

public abstract class GameProtocolSingleton extends GameProtocolConst {
    /**
     * A plain holder for one double-up step; its fields are public, so the accessors are optional.
     */
    public class GameDouble {
        public int doubleGambledAmount;
        public int doubleColorSuit;
        public int doubleWin;
        public int doubleAllowed;

        /**
         * The arguments are taken in the order amount, color or suit, win, permission.
         */
        public GameDouble(int GambleFor, int Col_Suit, int dwin, int dpermission) {
            super();
            this.doubleGambledAmount = GambleFor;
            this.doubleColorSuit = Col_Suit;
            this.doubleWin = dwin;
            this.doubleAllowed = dpermission;
        }

        public GameDouble() {
            super();
        }

        public int getDoubleAmount() {
            return this.doubleGambledAmount;
        }

        public void setDoubleAmount(int amount) {
            this.doubleGambledAmount = amount;
        }

        public int getDoubleWin() {
            return this.doubleWin;
        }

        public void setDoubleWin(int win) {
            this.doubleWin = win;
        }

        public int getDoubleAllowed() {
            return this.doubleAllowed;
        }

        public void setDoubleAllowed(int allowed) {
            this.doubleAllowed = allowed;
        }

        public int getDoubleColorSuit() {
            return this.doubleColorSuit;
        }

        public void setDoubleColorSuit(int colorORsuit) {
            this.doubleColorSuit = colorORsuit;
        }
    }

    /**
     * One spin's result; both constructors create an empty spinLines list, and the array arguments
     * are stored as given, not copied.
     */
    public class GameSpinInfo {
        public int totalLinesWin;
        public int[] reelsPosition;
        public int[] scattersPosition;
        public int scattersWin;
        public int scattersNumber;
        protected ArrayList<GameSpinInfoLine> spinLines;

        public GameSpinInfo(int[] reelpos, int tlwin, int[] scat_pos,
                            int scat_nums, int scat_win) {
            this.reelsPosition = reelpos;
            this.totalLinesWin = tlwin;
            this.scattersPosition = scat_pos;
            this.scattersNumber = scat_nums;
            this.scattersWin = scat_win;
            this.spinLines = new ArrayList<GameProtocolSingleton.GameSpinInfoLine>();
        }

        public GameSpinInfo() {
            super();
            this.spinLines = new ArrayList<GameProtocolSingleton.GameSpinInfoLine>();
        }

        public ArrayList<GameSpinInfoLine> getSpinInfoLines() {
            return this.spinLines;
        }

        /**
         * Throws IndexOutOfBoundsException when idx is not a valid position in spinLines.
         */
        public GameSpinInfoLine getGameSpinInfoLineAtIndex(int idx) {
            return this.spinLines.get(idx);
        }

        public int[] getReelStopPos() {
            return this.reelsPosition;
        }

        public int[] getScatterPos() {
            return this.scattersPosition;
        }

        public int getScatterWin() {
            return this.scattersWin;
        }

        public int getScatterNums() {
            return this.scattersNumber;
        }
    }

    /**
     * One winning line: which symbol, how many of it, and the amount it paid.
     */
    public class GameSpinInfoLine {
        public int symbol;
        public int symbolNumbers;
        public int lineWin;

        public GameSpinInfoLine(int symb, int nums, int line_win) {
            this.symbol = symb;
            this.symbolNumbers = nums;
            this.lineWin = line_win;
        }

        public GameSpinInfoLine() {
            super();
        }

        public String printDebug() {
            return " Symbol:" + this.symbol + " Numbers :"
                    + this.symbolNumbers + " Line Win:" + this.lineWin;
        }
    }

    /**
     * The number of rows allocated for game_lines; each row holds 5 entries.
     */
    public static final int MAX_LINES_SIZE = 25;

    protected GameDouble doubleProcedure;

    /**
     * Null until an initGameProtocolSingleton overload runs, so clearSpinInfo and the getters need
     * init first.
     */
    protected ArrayList<GameSpinInfo> spinInfo;
    protected int totalWin;
    protected int totalWinBeforeFreeGames;
    protected int freeGames;
    protected int freeGamesRepeat;
    protected int doubleGambleAttempts;
    protected int doubleGambleLimit;
    protected int newJackpotValue;
    protected int currentJackpot;
    protected int currentJackpotWin;
    protected int feature_symbol;

    protected int totalLinesPlayed;
    protected int curBPL;

    /**
     * Only the outer reel arrays are allocated, and every row stays null until filled.
     * replaceReels gets the same count as normalReels, each payTable row has 6 columns, and the
     * counters are reset, with feature_symbol set to -1 for none.
     */
    protected void initGameProtocolSingleton(GameDouble doubleProc, int paytable_symb, int normal_reels, int bonus_reels) {
        this.doubleProcedure = doubleProc;
        this.normalReels = new int[normal_reels][];
        this.bonusReels = new int[bonus_reels][];
        this.replaceReels = new int[normal_reels][];
        this.payTable = new int[paytable_symb][7-1];
        this.game_lines = new int[MAX_LINES_SIZE][5];
        this.spinInfo = new ArrayList<GameProtocolSingleton.GameSpinInfo>();
        this.newJackpotValue = 0;
        this.currentJackpotWin = 0;
        this.totalWinBeforeFreeGames = 0;
        this.totalWin = 0;
        this.freeGames = 0;
        this.freeGamesRepeat = 0;
        this.currentJackpot = 0;
        this.doubleGambleLimit = 0;
        this.doubleGambleAttempts = 0;
        this.feature_symbol = -1;
    }

    /**
     * Identical to the overload above except that replaceReels gets its own count.
     */
    protected void initGameProtocolSingleton(GameDouble doubleProc, int paytable_symb, int normal_reels, int bonus_reels, int replce_reels) {
        this.doubleProcedure = doubleProc;
        this.normalReels = new int[normal_reels][];
        this.bonusReels = new int[bonus_reels][];
        this.replaceReels = new int[replce_reels][];
        this.payTable = new int[paytable_symb][7-1];
        this.game_lines = new int[MAX_LINES_SIZE][5];
        this.spinInfo = new ArrayList<GameProtocolSingleton.GameSpinInfo>();
        this.newJackpotValue = 0;
        this.currentJackpotWin = 0;
        this.totalWinBeforeFreeGames = 0;
        this.totalWin = 0;
        this.freeGames = 0;
        this.freeGamesRepeat = 0;
        this.currentJackpot = 0;
        this.doubleGambleLimit = 0;
        this.doubleGambleAttempts = 0;
        this.feature_symbol = -1;
    }

    public GameDouble getDoubleParams() {
        return this.doubleProcedure;
    }

    public int getCurJackpot() {
        return this.currentJackpot;
    }

    public int getCurJackpotWin() {
        return this.currentJackpotWin;
    }

    public int getFreeGamesRepeat() {
        return freeGamesRepeat;
    }

    public int getTotalWin() {
        return this.totalWin;
    }

    public int getTotalWinBeforeFreeGames() {
        return totalWinBeforeFreeGames;
    }

    public int getCurLinesPlayed() {
        return totalLinesPlayed;
    }

    public int getCurBPL() {
        return curBPL;
    }

    public int getFreeGames() {
        return freeGames;
    }

    public int getDoubleGambleAttempts() {
        return this.doubleGambleAttempts;
    }

    public int getDoubleGambleLimit() {
        return this.doubleGambleLimit;
    }

    protected int[][] normalReels;
    protected int[][] replaceReels;
    protected int[][] bonusReels;

    public int[][] getNormalReels() {
        return this.normalReels;
    }

    public int[][] getReplaceReels() {
        return this.replaceReels;
    }

    public int[][] getBonusReels() {
        return this.bonusReels;
    }

    public int getFeatureSymbol() {
        return this.feature_symbol;
    }

    /**
     * Returns the live list, so callers see later additions and clearSpinInfo.
     */
    public ArrayList<GameSpinInfo> getSpinInfo() {
        return this.spinInfo;
    }

    public void clearSpinInfo() {
        this.spinInfo.clear();
    }

    protected int[][] game_lines;
    protected int[][] payTable;

    public int[][] getPayTable() {
        return this.payTable;
    }

    public int[][] getGameLines() {
        return this.game_lines;
    }

    /**
     * Returns the same field as getDoubleGambleLimit.
     */
    public int getDoubleLimitAmout() {
        return this.doubleGambleLimit;
    }

    /**
     * Returns the same field as getDoubleGambleAttempts.
     */
    public int getDoubleLimitAttempt() {
        return this.doubleGambleAttempts;
    }

    /**
     * Any existing connection is dropped first and the in-progress flag is raised for the duration
     * of the sequence. Denoms are queried before the units are set, because the denoms reply sets
     * units from the first denomination, which doSetServerUnits then sends.
     */
    public void startProtocolConnection() throws GameProtocolException {

        ((GameProtocol) this).sendMessage(0, "Connecting ...");

        ((GameProtocol) this).disconnectFromServer(false);

        ((GameProtocol) this).setInProgressConnection(true);

        try {
            ((GameProtocol) this).connectToServer();
            ((GameProtocol) this).doSelectGameProtocol();
            ((GameProtocol) this).doQueryServerDenoms();
            ((GameProtocol) this).doSetServerUnits();
            ((GameProtocol) this).doQueryBetLadder();
            ((GameProtocol) this).doQueryLinesLadder();
            doQueryJackpot();
            ((GameProtocol) this).doGetAccountBalance();
            doPayTable();
            doReels();
        } catch(GameProtocolException e) {
            ((GameProtocol) this).setInProgressConnection(false);
            // On failure the in-progress flag is cleared and the error is rethrown, so the OK flag
            // is left untouched.
            throw e;
        }

        ((GameProtocol) this).setIsGameProtocolOK(true);
        ((GameProtocol) this).setInProgressConnection(false);
        try {
            // Game lines are loaded only after the protocol is marked OK, and a failure there is
            // printed rather than failing the connection.
            doGameLines();
        } catch(Exception e) {
            e.printStackTrace();

        }
    }

    public void reconnectProtocolConnection(boolean onStart) throws GameProtocolException {
        ((GameProtocol) this).sendMessage(-2, "Reconnecting ...");

        try {
            ((GameProtocol) this).setInProgressConnection(true);
            // When reconnectToServer returns false, only the in-progress flag is cleared and no
            // exception is thrown; doGameLines below still runs.
            if(((GameProtocol) this).reconnectToServer())
            {

                ((GameProtocol) this).doSelectGameProtocol();
                ((GameProtocol) this).doQueryServerDenoms();
                ((GameProtocol) this).doSetServerUnits();
                ((GameProtocol) this).doGetAccountBalance();
                doQueryJackpot();
                ((GameProtocol) this).doQueryBetLadder();
                ((GameProtocol) this).doQueryLinesLadder();

                doQueryJackpot();
                doPayTable();
                doReels();


                ((GameProtocol) this).setInProgressConnection(false);

                ((GameProtocol) this).setIsGameProtocolOK(true);

                ((GameProtocol) this).sendOnReconnectDone(true);
            }
            else ((GameProtocol) this).setInProgressConnection(false);
        }
        catch(GameProtocolException e)
        {
            ((GameProtocol) this).setInProgressConnection(false);

            ((GameProtocol) this).sendMessage(-3, e.getErrorMsg());
            // The caller receives a new exception carrying only the error id, after the message
            // has been sent with code -3.
            throw new GameProtocolException(e.getErrorID());
        }
        try {
            doGameLines();
        } catch(Exception e) {
            e.printStackTrace();

        }
    }

    public boolean checkProtocolConnection() throws GameProtocolException
    {
        boolean ok = true;

        // A reconnect is attempted only when the protocol is not OK and no attempt is already
        // running; during an attempt ok stays true.
        if(!((GameProtocol) this).getIsGameProtocolOK() && !((GameProtocol) this).isInProgressConnection())
        {
            reconnectProtocolConnection(true);

            ok = ((GameProtocol) this).getIsGameProtocolOK();
        }
        return ok;
    }

    /**
     * These request methods have empty bodies in this class, so calling them here sends nothing
     * and changes no state.
     */
    public void doSpin(int bet_per_line, int lines) throws GameProtocolException
    {

    }


    public void doQueryJackpot() throws GameProtocolException
    {

    }

    public  void doPayTable() throws GameProtocolException
    {

    }
    public void doReels() throws GameProtocolException
    {

    }
    public void doDoubleLimits() throws GameProtocolException
    {

    }
    public void doDouble(int amount, int colorORsuit) throws GameProtocolException
    {

    }
    public void doGameLines() throws GameProtocolException
    {

    }

}
