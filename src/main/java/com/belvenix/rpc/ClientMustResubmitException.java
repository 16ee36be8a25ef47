package com.belvenix.rpc;

/** The request carried no transaction; the client has been told to send it again. */
public class ClientMustResubmitException extends Exception {
}
