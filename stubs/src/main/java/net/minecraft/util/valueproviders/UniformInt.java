// Stand-in for the game's uniform integer provider (net.minecraft): plain, only what sysator calls.
package net.minecraft.util.valueproviders;

public final class UniformInt extends IntProvider {
    private UniformInt() {
    }

    public static UniformInt of(int minInclusive, int maxInclusive) {
        if (maxInclusive < minInclusive) {
            throw new IllegalArgumentException("max " + maxInclusive + " < min " + minInclusive);
        }
        return new UniformInt();
    }
}
