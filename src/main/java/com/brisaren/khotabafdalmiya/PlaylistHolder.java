package com.brisaren.khotabafdalmiya;

/**
 * Type of the screens' playlist-loader slot, dropped with the cache binding.
 */
interface PlaylistHolder {
}
