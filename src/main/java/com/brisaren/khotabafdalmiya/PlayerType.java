/*
 * An enum with a single constant, so every PlayerType value is STREAM.
 */
package com.brisaren.khotabafdalmiya;

/**
 * Kind of player the screens use.
 */
enum PlayerType {
    STREAM
}
