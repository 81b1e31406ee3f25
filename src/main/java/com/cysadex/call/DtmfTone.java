package com.cysadex.call;

import com.cysadex.cp.Gamma.R;

/**
 * Local DTMF files, shipped with the app.
 *
 */
public enum DtmfTone
{
    ZERO(R.raw.dtmf_0),
    ONE(R.raw.dtmf_1),
    TWO(R.raw.dtmf_2),
    THREE(R.raw.dtmf_3),
    FOUR(R.raw.dtmf_4),
    FIVE(R.raw.dtmf_5),
    SIX(R.raw.dtmf_6),
    SEVEN(R.raw.dtmf_7),
    EIGHT(R.raw.dtmf_8),
    NINE(R.raw.dtmf_9),
    STAR(R.raw.dtmf_star),
    POUND(R.raw.dtmf_pound);

    /**
     * The extracted resource on record for this DTMF tone. Null if it's not currently extracted.
     * This corresponds to the tone file.
     */
    private String mFile;

    /**
     * The resource we'll pull from to produce this tone.
     */
    private final int mRes;

    DtmfTone(int res)
    {
        mRes = res;
    }

    /**
     * @return The name of the tone file (de-compressed) that has been extracted from the resources.
     */
    public String getFile()
    {
        return mFile;
    }

    /**
     * Decompress tone file to cache.
     */
    private void extract(VoiceFileAssets voiceFiles)
    {
        // Only needs to be extracted once.
        if (mFile == null)
        {
            mFile = voiceFiles.extractFile(mRes, true);
        }
    }

    /**
     * Decompress all of the tone files to cache.
     */
    public static void loadFiles(VoiceFileAssets voiceFiles)
    {
        DtmfTone[] tones = DtmfTone.values();
        for (DtmfTone tone : tones)
        {
            tone.extract(voiceFiles);
        }
    }

    /**
     * Get the tone to be played for a given character.
     * @param c Character to find the tone of.
     * @return Tone object for given character (null if one isn't defined for the character).
     */
    public static DtmfTone fromCharacter(char c)
    {
        DtmfTone tone;
        switch (c)
        {
        case '0':
            tone = DtmfTone.ZERO;
            break;
        case '1':
            tone = DtmfTone.ONE;
            break;
        case '2':
            tone = DtmfTone.TWO;
            break;
        case '3':
            tone = DtmfTone.THREE;
            break;
        case '4':
            tone = DtmfTone.FOUR;
            break;
        case '5':
            tone = DtmfTone.FIVE;
            break;
        case '6':
            tone = DtmfTone.SIX;
            break;
        case '7':
            tone = DtmfTone.SEVEN;
            break;
        case '8':
            tone = DtmfTone.EIGHT;
            break;
        case '9':
            tone = DtmfTone.NINE;
            break;
        case '*':
            tone = DtmfTone.STAR;
            break;
        case '#':
            tone = DtmfTone.POUND;
            break;
        default:
            tone = null;
            break;
        }
        return tone;
    }
}
