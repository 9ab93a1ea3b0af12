// Stand-in for authlib's player profile (small working replacement, not the published library).
package com.mojang.authlib;

import java.util.UUID;

/** A player's id and name. */
public record GameProfile(UUID id, String name) {}
