/*
 * Shared constants: the mod id string and the logger that the other classes here write to.
 */
package com.echo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EchoPlatform {
   public static final String MOD_ID = "echoreload";
   public static final Logger LOGGER = LoggerFactory.getLogger("Echo Reload");

   private EchoPlatform() {
   }
}
