package com.pelvaro.server.core.config;

/**
 * Held by the Launcher and handed to its worker. The Builder sets none.
 */
public interface Reporter {
}
