package net.dorneto.inceptus.player;

import libloader.ShippedGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;


import org.junit.BeforeClass;
import org.junit.Test;

import assets.Assets;
import net.dorneto.inceptus.model.Scene;

/**
 * The telephone contacts of the shipped data, as the dialer looks a number up.
 */
public class PhoneContactRegistryTest {

	@BeforeClass
	public static void start() throws Exception {
		ShippedGame.startAssets();
	}

	@Test
	public void dialledNumbersFindTheirContactsAndUnknownOnesTheDefault() {
		PhoneContactRegistry reg = Assets.getInstance().getRegistry(PhoneContactRegistry.class);
		// TelephoneDialerLayer parses the four typed digits; PhoneHelper falls back to "default".
		assertEquals("library", reg.opt(Integer.parseInt("1234")).contactId());
		assertEquals("555-1234", reg.get("library").numberFullString());
		assertNull(reg.opt(Integer.parseInt("9876")));
		assertNotNull(reg.get("default").script(new Scene("scene:test:0,0", 0, 0)));
	}
}
