package com.cysadex.im;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.packet.IQ;

/**
 * A thread that waits for the server's reply to a ping and shuts the stream down if none arrives.
 */
class PingCheckThread extends Thread {
    final XmppImProcessor processor;
    final PacketCollector collector;

    PingCheckThread(XmppImProcessor processor, String name,
            PacketCollector collector) {
        super(name);
        this.processor = processor;
        this.collector = collector;
    }

    @Override
    public void run() {
        // This blocks for up to the packet reply timeout. A null result means no reply arrived in
        // time.
        IQ result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        // The collector is cancelled on both paths, so it stops collecting packets before either
        // outcome runs.
        collector.cancel();
        if (result == null) {
            XmppImProcessor.sLog.w("No ping response! Pull down connection");
            // The shutdown runs on the processor's handler thread rather than on this ping thread.
            processor.mHandler.post(() -> {
                processor.mStreamHandler.quickShutdown();
            });
        } else {
            // Reply received, so schedule the next keepalive.
            processor.mImKeepaliveTimer.scheduleTimer();
        }
    }
}
