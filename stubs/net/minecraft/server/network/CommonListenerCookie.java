// Stand-in for Minecraft's join-time connection data (host API; not the real game).
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ClientInformation;

public record CommonListenerCookie(GameProfile gameProfile, int latency, ClientInformation clientInformation,
        boolean transferred) {
}
