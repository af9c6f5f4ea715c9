package com.anchorfree.hydrasdk;

/**
 * SDK settings handed to HydraSdk.init and carried to the other processes as JSON.
 */
public class HydraSDKConfig {
}
