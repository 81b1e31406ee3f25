// Stand-in for the Smack 3 fork's PacketCollector: queues the packets its filter accepts until they are read.
package org.jivesoftware.smack;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PacketCollector {
    private final Connection mConnection;
    private final PacketFilter mFilter;
    private final LinkedBlockingQueue<Packet> mQueue = new LinkedBlockingQueue<Packet>();
    private volatile boolean mCancelled;

    PacketCollector(Connection connection, PacketFilter filter) {
        mConnection = connection;
        mFilter = filter;
    }

    public PacketFilter getPacketFilter() {
        return mFilter;
    }

    void processPacket(Packet packet) {
        if (!mCancelled && (mFilter == null || mFilter.accept(packet))) {
            mQueue.offer(packet);
        }
    }

    public Packet pollResult() {
        return mQueue.poll();
    }

    /** Waits up to timeout ms for a packet; null when none came. */
    public Packet nextResult(long timeout) {
        try {
            return mQueue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public void cancel() {
        if (!mCancelled) {
            mCancelled = true;
            mConnection.removePacketCollector(this);
        }
    }
}
