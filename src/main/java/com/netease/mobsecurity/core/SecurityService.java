package com.netease.mobsecurity.core;

/**
 * An empty type that services such as DecryptionTool extend.
 */
public interface SecurityService {
}
