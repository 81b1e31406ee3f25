/*
 * Runs two checks on the voicemail cache through an AccessionService built by Robolectric, whose
 * bound engine context supplies the database. The first streams a mono 8 kHz mu-law WAV, built by
 * muLawWav and le, into Voicemail.downloadFromStream and reads the file's trailing bytes back as
 * little-endian 16-bit samples. The second asks CacheData which file to delete among three
 * downloaded messages.
 */
package com.cysadex.vm.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.cysadex.engine.AccessionService;
import com.cysadex.engine.EngineContext;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.Mailbox;
import com.cysadex.engine.MailboxDBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;

/**
 * A voicemail body arrives as 8-bit mu-law WAV and is stored as 16-bit PCM WAV for playback.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicemailDownloadTest
{
    @Test
    public void muLawSamplesAreStoredAsLinearPcm() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        AccessionService service = Robolectric.buildService(AccessionService.class).create().get();
        EngineContext engine = (EngineContext)
                ((LocalBinderInterface) service.onBind(new Intent())).getEngineContextInterface();
        File file = new File(app.getCacheDir(), "7.wav");
        Voicemail voicemail = new Voicemail(1, 7, false, file, false, new CacheData(engine.getDb(), 1));

        // 0xF0 traces through G.711 as: invert to 0x0F, sign bit clear, exponent 0, mantissa 15,
        // so ((15 << 3) + 132) - 132 = 120.
        byte[] samples = {(byte) 0xFF, (byte) 0x00, (byte) 0x80, (byte) 0x7F, (byte) 0xF0};
        byte[] wav = muLawWav(samples);
        // The length passed is the whole WAV: 44 header bytes plus 5 samples, 49.
        voicemail.downloadFromStream(new ByteArrayInputStream(wav), wav.length);

        assertTrue(voicemail.isComplete());
        short[] pcm = new short[samples.length];
        try (RandomAccessFile in = new RandomAccessFile(file, "r"))
        {
            // The test expects the PCM data, two bytes per sample, to end the file, so the last 10
            // bytes hold these five samples whatever header size was written.
            in.seek(in.length() - 2 * samples.length);
            for (int i = 0; i < pcm.length; i++)
            {
                // Low byte first; for -32124 the file holds 0x84 then 0x82, giving 0x8284, which
                // the short cast turns from 33412 into -32124.
                pcm[i] = (short) (in.read() | (in.read() << 8));
            }
        }
        // G.711: 0xFF and 0x7F are silence, 0x00 and 0x80 the loudest negative and positive.
        assertArrayEquals(new short[] {0, -32124, 32124, 0, 120}, pcm);
    }

    @Test
    public void evictionSkipsTheMessageInUseWhenItSortsRightAfterThePriorityMessage()
    {
        AccessionService service = Robolectric.buildService(AccessionService.class).create().get();
        LocalBinderInterface engine = (LocalBinderInterface) service.onBind(new Intent());
        EngineContext context = (EngineContext) engine.getEngineContextInterface();
        MailboxDBAdapter db = context.getDb();
        // The test relies on the newly added mailbox becoming the current one, whose _id is read
        // back below.
        new Mailbox("127.0.0.1:9", "", false, "5551234", context.getMailboxManager(), context).add(db);
        long mailboxId = engine.getAccountInterface().getCurrentMailbox().getAsLong("_id");
        long priority = addPlayedVoicemail(db, mailboxId, 1);
        long inUse = addPlayedVoicemail(db, mailboxId, 2);
        long newest = addPlayedVoicemail(db, mailboxId, 3);
        CacheData cacheData = new CacheData(db, mailboxId);
        // The date-1 message becomes the priority download, and inUse, dated 2, sorts right after
        // it.
        cacheData.onSetPriorityMessageForDownload(priority);

        // The expected answer is neither the message in use nor the priority one, leaving the
        // date-3 message.
        assertEquals(newest, cacheData.getBestFileToDelete(inUse));
    }

    /**
     * Inserts a read message row with its body downloaded; only date differs between calls, and it
     * gives the three rows their order.
     */
    private static long addPlayedVoicemail(MailboxDBAdapter db, long mailboxId, int date)
    {
        ContentValues values = new ContentValues();
        values.put("mailbox_id", mailboxId);
        values.put("type", 0);
        values.put("folder", 0);
        values.put("read", 1);
        values.put("date", date);
        values.put("body_downloaded", 1);
        return db.addMessage(values, null);
    }

    /**
     * Builds the canonical 44-byte RIFF/WAVE header, a 16-byte fmt chunk and an 8-byte data chunk
     * header, ahead of the raw samples.
     */
    private static byte[] muLawWav(byte[] samples)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('R'); out.write('I'); out.write('F'); out.write('F');
        // The RIFF size counts all that follows it: 4 for WAVE, 24 for the fmt chunk, 8 for the
        // data header, then the samples; 41 for five.
        le(out, 36 + samples.length, 4);
        out.write('W'); out.write('A'); out.write('V'); out.write('E');
        out.write('f'); out.write('m'); out.write('t'); out.write(' ');
        le(out, 16, 4);
        le(out, 7, 2);      // mu-law
        le(out, 1, 2);      // mono
        le(out, 8000, 4);   // sample rate
        // Byte rate is sample rate times block align, 8000 × 1, since each mono sample is one
        // byte.
        le(out, 8000, 4);   // byte rate
        le(out, 1, 2);      // block align
        le(out, 8, 2);      // bits per sample
        out.write('d'); out.write('a'); out.write('t'); out.write('a');
        le(out, samples.length, 4);
        out.write(samples, 0, samples.length);
        return out.toByteArray();
    }

    /**
     * Writes the low bytes of value least significant first, as WAV fields are little-endian; 8000
     * (0x1F40) over 4 bytes gives 0x40 0x1F 0x00 0x00.
     */
    private static void le(ByteArrayOutputStream out, int value, int bytes)
    {
        for (int i = 0; i < bytes; i++)
        {
            out.write((value >> (8 * i)) & 0xFF);
        }
    }
}
