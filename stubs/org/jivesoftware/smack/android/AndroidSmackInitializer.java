/*
 * Stand-in for AndroidSmackInitializer of org.igniterealtime.smack:smack-android, which is not
 * served for Smack 4.4. It is a stand-in: it hands on to the initialization Smack itself has for
 * the JVM (smack-java8, smack-resolver-minidns), which the build carries instead.
 */
package org.jivesoftware.smack.android;

import android.content.Context;

import org.jivesoftware.smack.java7.Java7SmackInitializer;
import org.jivesoftware.smack.util.dns.minidns.MiniDnsResolver;

/**
 * Prepares Smack before the first connection: hostname verification for TLS and the Base64
 * encoders (Java7SmackInitializer), and MiniDNS as the resolver for the chat server's host.
 */
public final class AndroidSmackInitializer {

    private AndroidSmackInitializer() {
    }

    /**
     * The context is not needed on the JVM; the settings apply to the whole process, so calling
     * this again changes nothing.
     */
    public static void initialize(Context context) {
        new Java7SmackInitializer().initialize();
        MiniDnsResolver.setup();
    }
}
