/*
 * Defines the Room database that covers the app's ten entity tables at schema version 12, and
 * hands out one shared instance through get. Each Migration object upgrades the schema by exactly
 * one version, either by adding columns to existing tables or by creating a new table with its
 * indexes. get registers all eleven migrations so Room can chain them from any older file. A
 * version 4 file, for example, runs 4→5, then 5→6, and so on up to 12. The version number, the
 * entity list and this migration chain must change together.
 */
package com.zenrefen.fiado.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Base de datos Room.
 *  - v2: limiteCredito.
 *  - v3: categoria en clientes.
 *  - v4: prenda/valorPrenda/fechaLimite en clientes.
 *  - v5: categoría + prenda/valorPrenda/fechaLimite en movimientos.
 *  - v12: activo/esEmpresa, caja y medio de pago, garantía, cuota pagada, estado de caja,
 *    orden de cajeros.
 */
@Database(
    entities = [Cliente::class, Movimiento::class, Faltante::class,
                PlanCuotas::class, Cuota::class, ConfigEntry::class,
                Cajero::class, Caja::class, Compra::class, Gasto::class],
    version = 12,
    exportSchema = false
)
/**
 * Converters applies to every entity and DAO in this database, not only to one table.
 */
@TypeConverters(Converters::class)
abstract class FiadoDatabase : RoomDatabase() {
    /**
     * Room generates the implementation, and every query in the app goes through this single DAO.
     */
    abstract fun dao(): FiadoDao

    companion object {
        @Volatile private var INSTANCE: FiadoDatabase? = null

        /**
         * The new column is nullable, so existing clientes rows simply get NULL and need no
         * default.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE clientes ADD COLUMN limiteCredito REAL")
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite requires a non-null default when ALTER TABLE adds a NOT NULL column, so
                // every existing client becomes 'FIADO'.
                db.execSQL("ALTER TABLE clientes ADD COLUMN categoria TEXT NOT NULL DEFAULT 'FIADO'")
            }
        }

        /**
         * All three columns are nullable, so rows from version 3 keep NULL in each of them.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE clientes ADD COLUMN prenda TEXT")
                db.execSQL("ALTER TABLE clientes ADD COLUMN valorPrenda REAL")
                db.execSQL("ALTER TABLE clientes ADD COLUMN fechaLimite INTEGER")
            }
        }

        /**
         * The ALTERs must run before the UPDATE, because the UPDATE writes into the new categoria
         * column. The WHERE filter keeps rows whose client no longer exists at 'FIADO'. Without
         * it, the subquery would yield NULL and break NOT NULL. For example, a movement of client
         * 7, whose categoria is 'X', becomes 'X', while a movement of a missing client 9 stays
         * 'FIADO'.
         */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE movimientos ADD COLUMN categoria TEXT NOT NULL DEFAULT 'FIADO'")
                db.execSQL("ALTER TABLE movimientos ADD COLUMN prenda TEXT")
                db.execSQL("ALTER TABLE movimientos ADD COLUMN valorPrenda REAL")
                db.execSQL("ALTER TABLE movimientos ADD COLUMN fechaLimite INTEGER")
                // Movimientos previos: heredar la categoría actual del cliente.
                db.execSQL(
                    """
                    UPDATE movimientos SET categoria = (
                        SELECT categoria FROM clientes WHERE clientes.id = movimientos.clienteId
                    ) WHERE clienteId IN (SELECT id FROM clientes)
                    """.trimIndent()
                )
            }
        }

        /**
         * IF NOT EXISTS lets this pass if faltantes is already present. comprado is stored as an
         * INTEGER flag that starts at 0.
         */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS faltantes (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        nombre TEXT NOT NULL,
                        comprado INTEGER NOT NULL DEFAULT 0,
                        fecha INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
            }
        }

        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS planes_cuotas (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        clienteId INTEGER NOT NULL,
                        principal REAL NOT NULL,
                        tasa REAL NOT NULL,
                        totalConInteres REAL NOT NULL,
                        numCuotas INTEGER NOT NULL,
                        frecuencia TEXT NOT NULL,
                        montoCuota REAL NOT NULL,
                        fechaCreacion INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                // cuotas is created after planes_cuotas because its foreign key refers to that
                // table. ON DELETE CASCADE removes a plan's installments together with the plan.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS cuotas (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        planId INTEGER NOT NULL,
                        numero INTEGER NOT NULL,
                        monto REAL NOT NULL,
                        fechaVencimiento INTEGER NOT NULL,
                        fechaPago INTEGER,
                        mora REAL NOT NULL DEFAULT 0.0,
                        FOREIGN KEY (planId) REFERENCES planes_cuotas(id) ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // The name follows Room's default index_<table>_<column> form, which Room compares
                // against the entity definitions when it validates the migrated schema on open.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_cuotas_planId ON cuotas(planId)")
            }
        }

        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Because clave is the primary key, there is at most one valor per key.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS config (
                        clave TEXT NOT NULL PRIMARY KEY,
                        valor TEXT NOT NULL
                    )
                    """.trimIndent()
                )
            }
        }

        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Ids here are TEXT, not autoincrement, so the caller must supply them. activo
                // starts at 1 when the insert omits it.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS cajeros (
                        id TEXT NOT NULL PRIMARY KEY,
                        nombre TEXT NOT NULL,
                        pin TEXT,
                        activo INTEGER NOT NULL DEFAULT 1,
                        creado INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                // Every column after fechaApertura is nullable, so a row can be inserted with only
                // its opening values and completed later.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS cajas (
                        id TEXT NOT NULL PRIMARY KEY,
                        cajeroId TEXT NOT NULL,
                        fondoInicial REAL NOT NULL,
                        fechaApertura INTEGER NOT NULL,
                        fechaCierre INTEGER,
                        conteoFinal REAL,
                        esperado REAL,
                        diferencia REAL,
                        nota TEXT
                    )
                    """.trimIndent()
                )
                // These two indexes serve lookups by cashier and by fechaCierre. Their names also
                // follow Room's default naming for validation.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_cajas_cajeroId ON cajas(cajeroId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_cajas_fechaCierre ON cajas(fechaCierre)")
            }
        }

        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Like cajeros and cajas, compras uses a caller-supplied TEXT id.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS compras (
                        id    TEXT NOT NULL PRIMARY KEY,
                        monto REAL NOT NULL,
                        nota  TEXT,
                        fecha INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_compras_fecha ON compras(fecha)")
            }
        }

        private val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The SQL default 'OTRO' is the same value as the Kotlin default of
                // Gasto.categoria.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS gastos (
                        id    TEXT NOT NULL PRIMARY KEY,
                        monto REAL NOT NULL,
                        categoria TEXT NOT NULL DEFAULT 'OTRO',
                        nota  TEXT,
                        fecha INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_gastos_fecha ON gastos(fecha)")
            }
        }

        /**
         * Adds the columns that the queries read since v11; each NOT NULL column gets a default
         * that keeps old rows valid, and the flags that older rows imply are set from them.
         */
        private val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE clientes ADD COLUMN activo INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE clientes ADD COLUMN esEmpresa INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE movimientos ADD COLUMN cajaId TEXT")
                db.execSQL("ALTER TABLE movimientos ADD COLUMN medioPago TEXT NOT NULL DEFAULT 'EFECTIVO'")
                db.execSQL("ALTER TABLE movimientos ADD COLUMN conGarantia INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE movimientos ADD COLUMN garantiaLiberada INTEGER NOT NULL DEFAULT 0")
                db.execSQL("UPDATE movimientos SET conGarantia = 1 WHERE tipo = 'FIADO' AND categoria = 'EMPENO'")
                db.execSQL("ALTER TABLE cuotas ADD COLUMN pagada INTEGER NOT NULL DEFAULT 0")
                db.execSQL("UPDATE cuotas SET pagada = 1 WHERE fechaPago IS NOT NULL")
                db.execSQL("ALTER TABLE planes_cuotas ADD COLUMN cajaId TEXT")
                db.execSQL("ALTER TABLE planes_cuotas ADD COLUMN medioPago TEXT NOT NULL DEFAULT 'EFECTIVO'")
                db.execSQL("ALTER TABLE cajas ADD COLUMN estado TEXT NOT NULL DEFAULT 'ABIERTA'")
                db.execSQL("UPDATE cajas SET estado = 'CERRADA' WHERE fechaCierre IS NOT NULL")
                db.execSQL("ALTER TABLE cajeros ADD COLUMN sortOrder INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE gastos ADD COLUMN cajaId TEXT")
            }
        }

        /**
         * This uses double-checked locking. The first caller builds the database, and later calls
         * return the cached instance without locking. applicationContext keeps the singleton from
         * holding a shorter-lived Context.
         */
        fun get(context: Context): FiadoDatabase = INSTANCE ?: synchronized(this) {
            // The second null check stops two threads that both saw null from building twice. No
            // destructive fallback is set, so a stored version with no path to 12 in this list
            // makes Room fail on open instead of wiping data.
            INSTANCE ?: Room.databaseBuilder(
                context.applicationContext,
                FiadoDatabase::class.java,
                "zenrefen_fiado.db"
            )
                .addMigrations(
                    MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5,
                    MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10,
                    MIGRATION_10_11, MIGRATION_11_12
                )
                .build()
                .also { INSTANCE = it }
        }
    }
}
