// Stand-in for Minecraft's trade list (host API; not the real game).
package net.minecraft.world.item.trading;

import java.util.ArrayList;

/** A villager's trades. */
public class MerchantOffers extends ArrayList<MerchantOffer> {}
