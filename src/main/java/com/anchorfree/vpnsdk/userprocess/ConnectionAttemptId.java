package com.anchorfree.vpnsdk.userprocess;

/**
 * Names one attempt of the VPN side to connect: each attempt has its own instance.
 */
public class ConnectionAttemptId {
}
