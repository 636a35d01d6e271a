package com.netease.mobsecurity.interfacejni;

// The lock that SecurityCipher and SecurityStore hold around native calls.
public class SecruityInfo {
}
