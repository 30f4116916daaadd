package com.brisaren.khotabafdalmiya;

/**
 * Type of the screens' playlist-loader field, which stays null while the cache binding is not wired.
 */
interface PlaylistHolder {
}
