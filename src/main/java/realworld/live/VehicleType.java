package realworld.live;

import java.time.DayOfWeek;

/**
 * Types de véhicules et leurs paramètres physiques (dimensions en mètres, vitesses en km/h).
 */
public enum VehicleType {
        //                       longueur largeur hauteur accélé   vitesse  braquage  adhés.   recul   2-roues sièges
        CAR("voiture",     4.4,   1.9,   1.5,  1.5,  130, 4.5, 7.0, 16, false, 4),   // polyvalente
        VAN("utilitaire",  5.0,   2.0,   2.1,  1.2,  110, 5.5, 6.5, 14, false, 3),
        TAXI("taxi",       4.6,   1.9,   1.5,  1.5,  130, 4.5, 7.0, 16, false, 4),
        POSTE("poste",     4.3,   1.9,   1.9,  1.3,   90, 4.8, 6.5, 14, false, 2),   // La Poste (France)
        TRUCK("camion",   11.0,   2.5,   3.6,  0.6,   90, 9.5, 4.0, 10, false, 2),   // SPL lourd
        TRACTOR("tracteur",4.4,   2.3,   2.8,  0.9,   30, 5.5, 4.5,  8, false, 1),
        SCOOTER("scooter", 1.9,   0.8,   1.2,  2.2,   50, 2.0, 7.5,  0, true,  2),
        MOTO("moto",       2.2,   0.9,   1.2,  3.5,  140, 3.0, 8.0,  0, true,  2),
        POLICE("police",   4.6,   1.9,   1.6,  1.8,  160, 4.5, 7.5, 16, false, 4),
        AMBULANCE("ambulance",5.6,2.1,   2.6,  1.2,  130, 5.5, 6.5, 14, false, 3),
        POMPIERS("pompiers",8.5,  2.5,   3.3,  0.9,  110, 8.0, 4.5, 10, false, 2);

        public final String id;
        /** Longueur hors tout, en mètres (== en blocs). */
        public final double length;
        /** Largeur hors tout, en mètres. */
        public final double width;
        /** Hauteur hors tout, en mètres. */
        public final double height;
        /** Accélération. */
        public final double accel;
        /** Vitesse de pointe en km/h. */
        public final double vmaxKmh;
        /** Rayon de braquage minimal en mètres. */
        public final double turnRadius;
        /** Adhérence latérale. */
        public final double grip;
        /** Vitesse max en marche arrière, en km/h. Les gros véhicules reculent plus lentement. */
        public final double reverseKmh;
        /** Deux-roues. */
        public final boolean twoWheel;
        /** Nombre de places. */
        public final int seats;

        /** Véhicules d'urgence : police, ambulance, pompiers. */
        public boolean emergency() { return this == POLICE || this == AMBULANCE || this == POMPIERS; }

        /**
         * The arguments must follow the column order of the table above. All but the last are
         * doubles, so swapping two columns still compiles.
         */
        VehicleType(String id, double l, double w, double h, double a, double v, double r, double g, double rk, boolean t, int s) {
                this.id = id; length = l; width = w; height = h; accel = a; vmaxKmh = v; turnRadius = r; grip = g;
                reverseKmh = rk; twoWheel = t; seats = s;
        }

        /**
         * values() returns a new array on every call, so one copy is kept.
         */
        private static final VehicleType[] ALL = values();
        /** Indice quelconque → type valide (les valeurs négatives comptent aussi). */
        public static VehicleType of(int ordinal) { return ALL[Math.floorMod(ordinal, ALL.length)]; }

        /** Nom du type (id du jeu ou name() de l'enum), null si inconnu. */
        public static VehicleType byName(String s) {
                if (s == null) return null;
                String n = s.trim().toLowerCase(java.util.Locale.ROOT);
                // This accepts the "type=" form produced by spawnData(). CAR yields null there,
                // and byName(null) returns null, not CAR.
                if (n.startsWith("type=")) n = n.substring(5);
                for (VehicleType t : ALL) if (t.id.equals(n) || t.name().toLowerCase(java.util.Locale.ROOT).equals(n)) return t;
                return null;
        }

        /** Longitude à l'ouest de l'Atlantique (Amériques). */
        public static boolean america(double lon) { return lon < -30; }

        /**
         * Circulation réaliste : part de chaque type selon la route, l'heure, le jour et la localisation.
         * Les urgences restent rares.
         * {@code -Drealworldmc.traffic.alltypes=true} force un type aléatoire pour chaque véhicule (tests).
         */
        static final boolean ALL_TYPES = Boolean.getBoolean("realworldmc.traffic.alltypes");
        /**
         * Each share is subtracted in turn from one draw, so the order sets precedence and
         * whatever is left over becomes CAR. Emergency vehicles use their own draw: in town, 0.006
         * splits into POLICE below 0.003, AMBULANCE below 0.0048, and POMPIERS above that.
         */
        public static VehicleType traffic(java.util.Random rnd, double lat, double lon, java.time.ZonedDateTime t,
                        int cls, boolean urban, double weather) {
                if (ALL_TYPES) return ALL[rnd.nextInt(ALL.length)];
                double emergency = urban ? 0.006 : 0.0015;
                double re = rnd.nextDouble();
                if (re < emergency) return re < emergency * 0.5 ? POLICE : re < emergency * 0.8 ? AMBULANCE : POMPIERS;

                boolean france = TrafficCounts.inFrance(lat, lon);
                boolean us = VehicleType.america(lon);
                int h = t.getHour();
                int month = t.getMonthValue();
                DayOfWeek d = t.getDayOfWeek();
                boolean sunday = d == DayOfWeek.SUNDAY;
                boolean saturday = d == DayOfWeek.SATURDAY;
                boolean night = h >= 22 || h < 6;
                boolean bigRoad = cls == 0 || cls == 1 || cls == 2
                                || cls == 7; // grands axes
                double r = rnd.nextDouble();

                // Poids lourds sur les grands axes : plus nombreux la nuit, moins le week-end ;
                // absents le dimanche en France.
                double truck = bigRoad && !(france && sunday) ? (night ? 0.25 : ((saturday || sunday) ? 0.05 : 0.10)) : 0;
                // Trucks need classes 0, 1, 2 or 7 and tractors need 3 to 5, so the two never
                // compete on the same road.
                if ((r -= truck) < 0) return TRUCK;
                // tracteurs agricoles : hors ville, en journée, d'avril à septembre.
                double tractor = !urban && (cls == 3 || cls == 4 || cls == 5)
                                && h >= 7 && h < 20 && month >= 4 && month <= 9 ? 0.05 : 0;
                if ((r -= tractor) < 0) return TRACTOR;
                // deux-roues : ville surtout, moins la nuit et par mauvais temps ; aucun sur la classe 0.
                double two = (urban ? 0.08 : (cls == 0 ? 0.0 : 0.02)) * Math.max(0.15, (weather - 0.25) / 0.75);
                // This only covers 0–6 h. The 22–24 h part of the night keeps the full share.
                if (h < 6) two *= 0.4; // nuit : presque plus de deux-roues
                if ((r -= two) < 0) return rnd.nextDouble() < (urban ? 0.6 : 0.25) ? SCOOTER : MOTO;
                // camionnettes artisans / livraisons : plutôt en journée et en semaine.
                double van = h >= 7 && h < 18 ? (sunday ? 0.02 : (saturday ? 0.05 : 0.11)) : 0.03;
                if ((r -= van) < 0) return VAN;
                // fourgons de La Poste en France le matin ; taxis surtout en ville, bien plus en Amérique.
                double poste = france && !sunday && h >= 8 && h < 13 && cls >= 3 ? 0.015 : 0;
                if ((r -= poste) < 0) return POSTE;
                double taxi = urban ? (us ? 0.15 : 0.03) : 0.004;
                if ((r -= taxi) < 0) return TAXI;
                return CAR; // voiture polyvalente
        }

        /**
         * Véhicules stationnés le long des routes : surtout des voitures, mais aussi utilitaires,
         * deux-roues, taxis en ville. Les tracteurs restent hors agglomération et hors abri.
         */
        public static VehicleType parked(double r, boolean urban, boolean covered) {
                // With r in [0,1), town shares are VAN 12%, TAXI 5%, SCOOTER 6%, MOTO 4% and CAR
                // 73%.
                if (urban) { // le long des rues du village/ville : voitures, utilitaires, taxis... pas de tracteur
                        if ((r -= 0.12) < 0) return VAN;
                        if ((r -= 0.05) < 0) return TAXI;
                        if ((r -= 0.06) < 0) return SCOOTER;
                        if ((r -= 0.04) < 0) return MOTO;
                        return CAR;
                }
                // Under cover the tractor slice is skipped entirely, so VAN then takes the range
                // [0, 0.10).
                if (!covered && (r -= 0.10) < 0) return TRACTOR; // hors abri : parfois un tracteur
                if ((r -= 0.10) < 0) return VAN;
                if ((r -= 0.04) < 0) return MOTO;
                if ((r -= 0.02) < 0) return SCOOTER;
                return CAR;
        }

        /** Données d'apparition pour ce type (null = la voiture par défaut). */
        public String spawnData() {
                return this == CAR ? null : "type=" + id;
        }
}
