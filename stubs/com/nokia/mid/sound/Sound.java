/*
 * Stand-in for the Nokia sound API class of the same name, which no registry serves. It makes no
 * sound; getState reports what the calls did, and a play of a counted number of loops ends after
 * 200 ms a loop, as a short tone would (0 loops for ever).
 */
package com.nokia.mid.sound;

public class Sound
{
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private int state = SOUND_UNINITIALIZED;

    private long end;

    /**
     * freq and duration are ignored; the Nokia class builds its tone from them.
     */
    public Sound(int freq, long duration)
    {
        state = SOUND_STOPPED;
    }

    public void init(byte[] data, int type)
    {
        state = SOUND_STOPPED;
    }

    public void setGain(int gain)
    {
    }

    public void play(int loop)
    {
        state = SOUND_PLAYING;
        end = loop == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + 200L * loop;
    }

    public void stop()
    {
        if (state == SOUND_PLAYING)
        {
            state = SOUND_STOPPED;
        }
    }

    public int getState()
    {
        if (state == SOUND_PLAYING && System.currentTimeMillis() >= end)
        {
            state = SOUND_STOPPED;
        }
        return state;
    }
}
