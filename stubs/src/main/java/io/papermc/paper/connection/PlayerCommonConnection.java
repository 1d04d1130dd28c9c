/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package io.papermc.paper.connection;

public interface PlayerCommonConnection {}
