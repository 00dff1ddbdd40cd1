package com.mivorio.dev706481.app746394;

/**
 * Passes info loaded for one item to the outer object and keeps some status messages.
 */
final class Audio264186$16 implements TrackInfoTask.Callback {
    final Audio264186 outer;
    final AudioItem item;

    Audio264186$16(Audio264186 audio, AudioItem audioItem)
    {
        super();
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(AudioItemInfo audioiteminfo)
    {
        Audio264186.access$3100(outer, item, audioiteminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i) {
        // Only codes -3 and -1 store the message in lastMessage; other codes are ignored.
        case -3: 
        case -1: 
            outer.lastMessage = s;
            return;
        }
    }
}
