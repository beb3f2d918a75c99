// Stand-in for firebase-database-ktx's Firebase.database extensions (not served): both return the
// FirebaseDatabase stand-in, a tree in memory.
package com.google.firebase.database.ktx

import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase

val Firebase.database: FirebaseDatabase
    get() = FirebaseDatabase.getInstance()

fun Firebase.database(url: String): FirebaseDatabase = FirebaseDatabase.getInstance(url)
