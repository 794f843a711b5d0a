// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Double> DOUBLE = null;
    StreamCodec<ByteBuf, Integer> VAR_INT = null;
    StreamCodec<ByteBuf, String> STRING_UTF8 = null;
}
