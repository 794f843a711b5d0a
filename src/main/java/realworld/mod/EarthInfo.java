package realworld.mod;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Réglages du monde « Terre entière » envoyés au client (HUD, position réelle).
 *
 * @param problem raison lisible si le monde « Terre entière » a été créé avec
 *                des réglages qui l'écartent de ce qui est téléchargé (terrain
 *                aplani, pas de rivières, placement des lieux faussé…), sinon vide.
 */
public record EarthInfo(double originLat, double originLon, double scale, int pending, String problem) implements CustomPacketPayload {

    /**
     * This identifier must be the same on client and server for the payload to be recognised.
     */
    public static final CustomPacketPayload.Type<EarthInfo> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("realworldmc", "earth_info"));

    /**
     * Field order and types define the wire format, so both sides must agree. problem is encoded
     * as a string and never read as null; receive() calls equals() on it.
     */
    public static final StreamCodec<ByteBuf, EarthInfo> CODEC = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, EarthInfo::originLat,
            ByteBufCodecs.DOUBLE, EarthInfo::originLon,
            ByteBufCodecs.DOUBLE, EarthInfo::scale,
            ByteBufCodecs.VAR_INT, EarthInfo::pending,
            ByteBufCodecs.STRING_UTF8, EarthInfo::problem,
            EarthInfo::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
