package com.cyrobex.madani.sonlikaer;

/**
 * How remote tracks are played: streamed, or downloaded first.
 */
enum PlayerType {
  STREAM,
  DOWNLOAD
}
