package com.lannotra.murottal.mohamed.refaat.mp3;

/** Something that keeps a playlist's list state for the screen. */
interface PlaylistStateHolder {
}
