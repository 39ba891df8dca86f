/*
 * Declares an empty class with no fields or methods.
 */
package com.fenterix.gameprotocol;

public class GameProtocolLoginAccountsManager {
}
