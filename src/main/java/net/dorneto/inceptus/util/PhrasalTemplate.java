/*
 * Supplies variables to TextSubstitution from a JSON resource, where each key holds a selection of
 * phrases. One phrase is picked at random per key and cached. Expansion substitutes repeatedly, so
 * variables inside a chosen phrase are resolved too.
 */
package net.dorneto.inceptus.util;

import assets.Assets;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.TextSubstitution;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class PhrasalTemplate implements TextSubstitution.IVariables {
    private Random random;
    private JSON config;
    private Map<String,String> generatedPhrases;

    public PhrasalTemplate(String resource, Random random) {
        this.random = random;
        this.config = Assets.getInstance().getLoader(JSONLoader.class).get(resource);
        this.generatedPhrases = new HashMap<>();
    }

    @Override
    public String get(String key) {
        // Only keys present in the config produce text; others return null.
        if (config.has(key)) {
            return generateKey(key);
        }
        return null;
    }

    public String generateKey(String key) {
        // The cache holds the chosen phrase before substitution, and every call for a key
        // expands it.
        if (generatedPhrases.containsKey(key)) {
            return generatePhrase(generatedPhrases.get(key));
        }

        // The choice is made once per key for this instance, so every later mention of the key
        // reuses the same phrase.
        String phrase = RandUtil.choice(random, config.get(JSONUtil.cSelection(JSON.cString), key));
        generatedPhrases.put(key, phrase);
        return generatePhrase(phrase);
    }

    public String generatePhrase(String phrase) {
        String s1 = TextSubstitution.substitute(this, phrase);
        // Substitution repeats until a pass changes nothing: a phrase whose variable expands to
        // text holding another variable needs a second pass, and a third confirms no change.
        while (!Objects.equals(s1, phrase)) {
            phrase = s1;
            s1 = TextSubstitution.substitute(this, phrase);
        }
        return s1;
    }
}
