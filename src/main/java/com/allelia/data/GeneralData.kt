package com.allelia.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** The one settings row of tbl_variavel: tempo offset, pitch shift, speed, vocal range, singer type, ads flag. */
@Entity(tableName = "tbl_variavel")
data class GeneralData(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "_id") val id: Int,
    @ColumnInfo(name = "bpm", defaultValue = "0") val bpm: Int,
    @ColumnInfo(name = "tom", defaultValue = "0") val tom: Int,
    @ColumnInfo(name = "metronome", defaultValue = "1.0") val metronome: Float,
    @ColumnInfo(name = "min_tom") val minTom: Int?,
    @ColumnInfo(name = "max_tom") val maxTom: Int?,
    @ColumnInfo(name = "user_type") val userType: String?,
    @ColumnInfo(name = "propaganda", defaultValue = "false") val propaganda: Boolean
)
