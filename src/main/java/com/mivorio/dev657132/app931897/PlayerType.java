/*
 * Single-value enum; STREAM has ordinal 0, the value the PLAYER_TYPE extra carries.
 */
package com.mivorio.dev657132.app931897;

/**
 * How the player gets remote items; the PLAYER_TYPE extra is the ordinal.
 */
public enum PlayerType {
    STREAM
}
