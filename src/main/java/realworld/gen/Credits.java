/*
 * Assembles the attribution notice as a single French text with one entry per data source and its
 * licence. Only the street-imagery entry depends on the caller's flag.
 */
package realworld.gen;

/** Attribution texts for the data sources used. */
public final class Credits {
    /**
     * Private constructor: the class is only a holder for the static text method.
     */
    private Credits() {}

    /**
     * Returns the full notice, each line ending in a newline.
     */
    public static String text(boolean mapillary) {
        StringBuilder b = new StringBuilder();
        // Heading line, followed by entries that each start with a dash; continuation lines are
        // indented by two spaces.
        b.append("SOURCES ET LICENCES\n");
        // Map data entries: the ODbL notice, the derived-work statement, and the two ways the map
        // data is fetched.
        b.append("- Données cartographiques © les contributeurs d'OpenStreetMap, disponibles sous licence ODbL 1.0\n");
        b.append("  (https://www.openstreetmap.org/copyright). Ce monde est une « œuvre produite » à partir de la base OSM.\n");
        b.append("  Données obtenues via l'API Overpass (overpass-api.de) et/ou les tuiles vectorielles OpenFreeMap\n");
        b.append("  (openfreemap.org, schéma © OpenMapTiles, openmaptiles.org).\n");
        // French national sources for buildings, landscape, aerial ground option, house numbers,
        // energy labels and elevation, mostly under the Etalab open licence.
        b.append("- Bâtiments en France (usage, hauteurs, matériaux) : BD TOPO® © IGN, Licence Ouverte Etalab 2.0 (data.geopf.fr).\n");
        b.append("- Paysage en France : Registre parcellaire graphique (ASP / IGN), BD TOPO® zones de végétation et haies,\n");
        b.append("  Parcellaire Express (cadastre) © IGN — Licence Ouverte Etalab 2.0, via la Géoplateforme.\n");
        b.append("- Option sols d'après photo aérienne : BD ORTHO® © IGN, Licence Ouverte Etalab 2.0.\n");
        b.append("- Numéros de maison en France : Base Adresse Nationale (BAN), Licence Ouverte Etalab 2.0.\n");
        b.append("- Chauffage et étiquette énergie en France : DPE logements existants © ADEME, Licence Ouverte Etalab 2.0 (data.ademe.fr).\n");
        b.append("- Altitude en France : RGE ALTI® © IGN, Licence Ouverte Etalab 2.0, via la Géoplateforme (data.geopf.fr).\n");
        // Worldwide building and shop data, then country-specific building registers.
        b.append("- Bâtiments dans le monde (formes et couleurs des toits, étages, types, bâtiments hors OSM), commerces et limitations de vitesse : Overture Maps Foundation\n");
        b.append("  (overturemaps.org, données © OpenStreetMap ODbL et autres sources, voir docs.overturemaps.org/attribution).\n");
        b.append("- Pays-Bas : 3D BAG © TU Delft 3D geoinformation, CC BY 4.0 (3dbag.nl), d'après BAG et AHN (Kadaster, PDOK).\n");
        b.append("- Suisse : Registre fédéral des bâtiments et des logements (RegBL / GWR) © OFS, via geo.admin.ch.\n");
        // Elevation and city data for the United States, then satellite-based field state and snow
        // cover.
        b.append("- États-Unis : relief 3DEP (USGS, domaine public) ; métro de New York : MTA (flux publics, conditions MTA) ;\n");
        b.append("  arbres de rue : NYC Street Tree Census (NYC Open Data).\n");
        b.append("- État des champs : contient des données Copernicus Sentinel-2 modifiées (ESA), servies par Microsoft Planetary Computer.\n");
        b.append("- Neige du moment : MODIS NDSI Snow Cover (NASA, Terra et Aqua), via NASA GIBS (données ouvertes NASA EOSDIS).\n");
        // Live in-game feeds: trains, planes and ships; the ship feed uses the player's own key.
        b.append("- Monde vivant (en jeu) : horaires et temps réel SNCF et réseaux de transport (transport.data.gouv.fr, licences ODbL / Licence Ouverte),\n");
        b.append("  avions : The OpenSky Network (opensky-network.org) ; navires : aisstream.io (clé du joueur).\n");
        // Elevation outside France, with the providers that the tile set aggregates.
        b.append("- Altitude ailleurs : « Terrain Tiles » (AWS Open Data Registry, encodage Terrarium), qui agrègent notamment :\n");
        b.append("  SRTM et 3DEP/NED (USGS, domaine public), GMTED2010, ETOPO1 (NOAA), EU-DEM (© Copernicus / AEE),\n");
        b.append("  données LINZ (CC BY 4.0), Geoscience Australia (CC BY 4.0), Canada CDEM, Mexique INEGI, etc.\n");
        b.append("  Voir https://github.com/tilezen/joerd/blob/master/docs/attribution.md\n");
        // The imagery entry and its share-alike note for adapted facades are added only when the
        // flag is true.
        if (mapillary) {
            b.append("- Imagerie de rue : © Mapillary et ses contributeurs, licence CC BY-SA 4.0 (https://www.mapillary.com).\n");
            b.append("  Les façades enrichies sont des adaptations de ces images : elles se partagent sous CC BY-SA 4.0.\n");
        }
        // Constant closing lines: a statement that a particular street imagery service is not
        // used, and the trademark disclaimer.
        b.append("- Aucune image Google Street View n'est utilisée.\n");
        b.append("Minecraft est une marque de Mojang AB / Microsoft. Ce projet n'est ni affilié ni approuvé par Mojang ou Microsoft.\n");
        return b.toString();
    }
}
