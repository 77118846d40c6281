/*
 * Forwards stream metadata results for one item unchanged to the activity's showTrackInfo. It
 * stores qualifying message text in the activity's lastBadHtml field, replacing any earlier value.
 */
package com.cyrobex.madani.sonlikaer;

final class TrackInfoPlaybackListener implements AudioShoutcastMetadataCallback
{

    final Audio487430 audio;
    final AudioItem item;

    TrackInfoPlaybackListener(Audio487430 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void audioShoutcastMetadataCallback(TrackInfo result)
    {
        audio.showTrackInfo(item, result);
    }

    /**
     * Keeps the message only for the codes -3 and -1.
     */
    @Override
    public final void onMessage(String message, int code)
    {
        if (code != -3 && code != -1)
        {
            return;
        }
        audio.lastBadHtml = message;
    }
}
