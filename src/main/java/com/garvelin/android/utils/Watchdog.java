/*
 * Reports work that runs too long by polling registered Watch objects from one daemon thread
 * started when the class loads. Callers create a Watch, register it with watch(), add logs, and
 * pass the returned reference to unwatch() when done. On each pass the thread drops entries whose
 * Watch has been collected. For each timed-out Watch it logs the stored lines and reports a
 * StuckThreadException, and it repeats this every pass until the Watch is unwatched or collected.
 */
package com.garvelin.android.utils;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings( "FieldCanBeLocal" )
public class Watchdog {
    private static final String                     tag     = Watchdog.class.getSimpleName();
    /**
     * Weak references keep registration from holding a Watch alive. The list also serves as the
     * monitor for the thread's timed wait.
     */
    private static       List<WeakReference<Watch>> watched = Collections.synchronizedList( new ArrayList<WeakReference<Watch>>() );

    static {
        Thread thread = new Thread( "watcher" ) {
            public void run() {
                while ( true ) {
                    // Iterating over a snapshot lets entries be removed during the loop while
                    // other threads call watch or unwatch.
                    WeakReference<Watch>[] list = (WeakReference<Watch>[]) watched.toArray( new WeakReference[0] );
                    for ( WeakReference<Watch> watched : list ) {
                        if ( watched == null || watched.isEnqueued() ) {
                            Watchdog.watched.remove( watched );
                            continue;
                        }
                        Watch watchMe = watched.get();
                        if ( watchMe == null ) {
                            Watchdog.watched.remove( watched );
                            continue;
                        }
                        if ( watchMe.isTimedOut() ) {
                            // Copying under the synchronized list's own lock gives a stable view
                            // while addLog may still run on the watched thread.
                            LinkedList<String> logs = new LinkedList<String>( watchMe.logs );
                            for ( String log : logs ) {
                                AppLogger.log( "Stuck log -> " + log );
                            }
                            AppLogger.reportException( new StuckThreadException( watchMe.name + " for " + watchMe.elapsedSeconds() + " seconds" ) );
                        }
                    }

                    synchronized ( watched ) {
                        try {
                            // No code here calls notify, so this acts as a 30-second pause. An
                            // interrupt is only logged and the loop goes on.
                            watched.wait( 30000 );
                        }
                        catch ( InterruptedException e ) {
                            Log.w( tag, e );
                        }
                    }
                }
            }
        };
        thread.setDaemon( true );
        thread.start();
    }

    private Watchdog() {
    }

    /**
     * The caller must keep a strong reference to the Watch. Otherwise it can be collected and is
     * then silently dropped from the list.
     */
    public static WeakReference<Watch> watch( Watch watch ) {
        WeakReference<Watch> wr = new WeakReference<Watch>( watch );
        watched.add( wr );
        return wr;
    }

    public static void unwatch( WeakReference<Watch> wr ) {
        watched.remove( wr );
    }

    @SuppressWarnings( "WeakerAccess" )
    public static class Watch {
        private List<String> logs      = Collections.synchronizedList( new ArrayList<String>() );
        private String       name;
        /**
         * The clock starts when the Watch is constructed, not when it is registered.
         */
        private long         startTime = System.currentTimeMillis();
        private final long timeoutMillis;

        public Watch( String name, long timeoutMillis ) {
            this.name = name;
            this.timeoutMillis = timeoutMillis;
        }

        public void addLog( String log ) {
            logs.add( log );
        }

        public boolean isTimedOut() {
            // For example, a 60000 ms timeout created at time t reports only after t+60000 has
            // strictly passed. elapsedSeconds truncates, so 61.9 s shows as 61.
            return startTime + timeoutMillis < System.currentTimeMillis();
        }

        public long elapsedSeconds() {
            return ( System.currentTimeMillis() - startTime ) / 1000;
        }
    }

    private static class StuckThreadException extends Exception {
        public StuckThreadException( String name ) {
            super( name );
        }
    }
}
