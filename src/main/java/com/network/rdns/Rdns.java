/*
 * Declares a native host lookup that writes its answer into a caller-supplied byte array.
 */
package com.network.rdns;

public class Rdns {

    public native int getHostByName(String hostname, int dnsType, String dnsName, byte[] result, int buffsize);

}
