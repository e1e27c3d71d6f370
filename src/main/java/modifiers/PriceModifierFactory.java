package modifiers;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client.model.PriceModifier;

/**
 * Builds the modifier list an order's setDiscounts takes from one discount or bonus.
 */
public final class PriceModifierFactory {

    private PriceModifierFactory() {
    }

    public static List<PriceModifier> create(PriceModifier modifier) {
        List<PriceModifier> list = new ArrayList<>();
        list.add(modifier);
        return list;
    }
}
