package com.ksyun.media.streamer.logstats;

/** Stand-in for the KSY streaming kit's log report: only the listener type that is called. */
public class StatsLogReport {
    public interface OnLogEventListener {
        void onLogEvent(StringBuilder singleLogContent);
    }
}
