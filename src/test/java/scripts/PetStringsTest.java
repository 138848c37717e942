package scripts;

import libloader.ShippedGame;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.Test;

import assets.Strings;
import net.dorneto.inceptus.player.Pet;

import scripts.pets.PetInteractScript;

/**
 * The lines the recruit and interact scripts of every pet kind read from the shipped
 * /strings/pets.json, with the pet's name put in.
 */
public class PetStringsTest {

	@BeforeClass
	public static void start() throws Exception {
		ShippedGame.startAssets();
	}

	@Test
	public void everyPetKindHasItsLines() throws Exception {
		for (Pet.Kind kind : Pet.Kind.values()) {
			String recruit = ((RecruitPetScript) Class.forName(kind.getRecruitScript())
					.newInstance()).stringsSection();
			String interact = ((PetInteractScript) Class.forName(kind.getInteractScript())
					.newInstance()).stringsSection();
			// Strings.get throws on a missing key.
			assertTrue(kind.name(), Strings.get("pets:" + recruit + "/recruitAsk", "Nib")
					.contains("Nib"));
			assertTrue(kind.name(), Strings.get("pets:" + recruit + "/recruited", "Nib")
					.contains("Nib"));
			assertTrue(kind.name(), Strings.get("pets:" + interact + "/interact", "Nib")
					.contains("Nib"));
		}
	}
}
