/*
 * An ActiveAndroid model that maps one wedding profile to a row of the "birthdaycardsprofile"
 * table, with each property stored in the column of the same name. It holds the two names, the
 * photo and file references, two JSON strings, the nilavaram value and a template number. It can
 * be built with all values given or with defaults.
 */
package com.evvivik.weddingcardmaker

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table

@Table(name = "birthdaycardsprofile")
class Profile : Model {

    @Column(name = "bridename")
    var bridename: String

    @Column(name = "groomname")
    var groomname: String

    @Column(name = "photo")
    var photo: String

    @Column(name = "filename")
    var filename: String

    @Column(name = "cardjson")
    var cardjson: String

    @Column(name = "savedjson")
    var savedjson: String

    @Column(name = "nilavaram")
    var nilavaram: String

    @Column(name = "templatenumber")
    var templatenumber: Int

    /**
     * Sets every column from its arguments; the super() call sets up the ActiveAndroid Model.
     */
    constructor(bridename: String, groomname: String, photo: String, filename: String, cardjson: String, savedjson: String, nilavaram: String, templatenumber: Int) : super() {

        this.bridename = bridename
        this.groomname = groomname
        this.photo = photo
        this.filename = filename
        this.cardjson = cardjson
        this.savedjson = savedjson
        this.nilavaram = nilavaram
        this.templatenumber = templatenumber

    }

    /**
     * No-argument constructor for ActiveAndroid to use when it creates rows from queries.
     * ProfileActivity also uses it to save a blank row: every string is "" and templatenumber is
     * 1.
     */
    constructor() : super() {

        this.bridename = ""
        this.groomname = ""
        this.photo = ""
        this.filename = ""
        this.cardjson = ""
        this.savedjson = ""
        this.nilavaram = ""
        this.templatenumber = 1

    }

}
