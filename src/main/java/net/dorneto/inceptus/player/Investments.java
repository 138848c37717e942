/*
 * Holds a player's money, total withdrawn, lever-pull count, and per-symbol share prices and
 * holdings, all driven by /data/gambling.json. Each symbol in the config is seeded with its
 * initialPrice and zero holdings, and symbols that are no longer in the config are removed.
 * Because isInit is transient, it reads false after deserialization, so the first price or
 * holdings call reads the config again, adding new symbols while keeping stored values. Accessors
 * clamp their values: money and withdrawals to at least 0, prices to at least 1, and holdings
 * between 0 and the symbol's totalShares.
 */
package net.dorneto.inceptus.player;

import assets.Assets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.Predicate;
import net.dorneto.gameutil.UnaryFunction;
import net.dorneto.json.JSON;

public class Investments implements Serializable {
    private static final long serialVersionUID = 1L;
    private long money;
    private long totalWithdrawn;
    private int  leverPulls;
    private Map<String,Integer> prices = new HashMap<String, Integer>(),
                                holdings = new HashMap<String, Integer>();
    private transient boolean isInit;

    public Investments() {
        // isInit stays false here, so the first accessor reads the config a second time; existing
        // keys are kept, so that pass only picks up changes.
        readConfig();
    }

    private void readConfig() {
        JSON data = config().get("symbols");
        for (Map.Entry<String, JSON> entry : data.iterateObject()) {
            if (!prices.containsKey(entry.getKey())) {
                prices.put(entry.getKey(),
                        entry.getValue().getInt("initialPrice"));
                holdings.put(entry.getKey(), 0);
            }
        }

        // retainAll on the keySet views removes map entries for symbols that are absent from the
        // config.
        prices.keySet().retainAll(data.keySet());
        holdings.keySet().retainAll(data.keySet());
    }

    private void ensureInit() {
        if (!isInit) {
            readConfig();
        }
        isInit = true;
    }

    public JSON config() {
        return Assets.getInstance().getLoader(JSONLoader.class)
                .get("/data/gambling.json");
    }

    public int getLeverPulls() {
        return leverPulls;
    }

    public void setLeverPulls(int leverPulls) {
        this.leverPulls = leverPulls;
    }

    public long getMoney() {
        return Math.max(0L, money);
    }
    public void setMoney(long money) {
         this.money = Math.max(0L, money);
    }

    public long getTotalWithdrawn() {
        return Math.max(0L, totalWithdrawn);
    }
    public void setTotalWithdrawn(long totalWithdrawn) {
        this.totalWithdrawn = Math.max(0L, totalWithdrawn);
    }

    public int getPrice(String symbol) {
        ensureInit();
        // An unknown symbol yields null from the map, and unboxing it throws NullPointerException.
        return Math.max(1, prices.get(symbol));
    }
    public void setPrice(String symbol, int price) {
        ensureInit();
        prices.put(symbol, Math.max(1, price));
    }

    public int getHoldings(String symbol) {
        ensureInit();
        // Clamps on read as well, so a stored 150 with totalShares 100 returns 100.
        return Math.max(0, Math.min(holdings.get(symbol),
                getMaxHoldings(symbol)));
    }
    public void setHoldings(String symbol, int holdings) {
        ensureInit();
        this.holdings.put(symbol, Math.max(0, Math.min(holdings,
                getMaxHoldings(symbol))));
    }
    public int getMaxHoldings(String symbol) {
        ensureInit();
        // Reads totalShares from the config on every call instead of caching it.
        return config().get("symbols").get(symbol).getInt("totalShares");
    }
    public Set<String> getSymbols() {
        ensureInit();
        return Collections.unmodifiableSet(prices.keySet());
    }

    public List<String> getBankSymbols() {
        ensureInit();
        // Keeps the config symbols whose "bank" flag is true (missing counts as false) and maps
        // each entry to its symbol name.
        return CollectionUtil.mapped(CollectionUtil.filtered(
                new ArrayList<Map.Entry<String, JSON>>(
                        config().getMap("symbols").entrySet()),
                new Predicate<Map.Entry<String, JSON>>() {
                    @Override
                    public boolean query(Map.Entry<String, JSON> entry) {
                        return entry.getValue().getBoolean("bank", false);
                    }
                }), new UnaryFunction<String, Map.Entry<String,JSON>>() {
                    @Override
                    public String run(Map.Entry<String, JSON> entry) {
                        return entry.getKey();
                    }
                });
    }
}
