package com.selnerio.jdbc;

/** Callback receiving a block of strings.
*/

public interface Callback {

    /**
     * Receives one block of strings per call.
     */
    public void callback(String [] block);                           
}
