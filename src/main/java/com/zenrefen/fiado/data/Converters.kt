/*
 * Stores both enums in Room as their constant names.
 */
package com.zenrefen.fiado.data

import androidx.room.TypeConverter

class Converters {
    @TypeConverter fun fromTipo(t: TipoMovimiento) = t.name
    /**
     * Renaming a constant makes valueOf throw on rows stored under the old name.
     */
    @TypeConverter fun toTipo(s: String) = TipoMovimiento.valueOf(s)
    @TypeConverter fun fromCategoria(c: Categoria) = c.name
    @TypeConverter fun toCategoria(s: String) = Categoria.valueOf(s)
}
