// Stand-in for the game's attribute set of an entity type (net.minecraft): the builder takes the attributes and keeps none (no stand-in job reads them).
package net.minecraft.world.entity.ai.attributes;

public class AttributeSupplier {
    private AttributeSupplier() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder add(Attribute attribute) {
            return this;
        }

        public Builder add(Attribute attribute, double value) {
            return this;
        }

        public AttributeSupplier build() {
            return new AttributeSupplier();
        }
    }
}
