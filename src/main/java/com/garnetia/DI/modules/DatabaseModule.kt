/*
 * Registers one Room database named "hammerroom" and its GetStartedDao as Koin singletons, so
 * every consumer shares one instance.
 */
package com.garnetia.DI.modules

import androidx.room.Room
import com.garnetia.room.dao.GetStartedDao
import com.garnetia.room.database.HammerRoomDatabase
import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.module

val postDatabaseModule = module {
    // Room database
    single<HammerRoomDatabase> {
        Room.databaseBuilder(
            androidApplication(),
            HammerRoomDatabase::class.java,
            "hammerroom"
        )
            .fallbackToDestructiveMigration()
            .build()
    }

    single<GetStartedDao> {
        get<HammerRoomDatabase>().getStartedDao()
    }
}
