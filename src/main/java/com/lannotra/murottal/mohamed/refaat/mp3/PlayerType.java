package com.lannotra.murottal.mohamed.refaat.mp3;

/** How the player gets its audio: STREAM plays a remote track while it downloads. */
enum PlayerType {
    STREAM
}
