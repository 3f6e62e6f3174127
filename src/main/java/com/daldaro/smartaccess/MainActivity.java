package com.daldaro.smartaccess;

import com.getcapacitor.BridgeActivity;

/**
 * All behavior is inherited from Capacitor's BridgeActivity; nothing is overridden here.
 */
public class MainActivity extends BridgeActivity {}
