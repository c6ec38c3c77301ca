package com.prinedor.proxyclient.model.remote

/**
 * Lexical strings by key, read from a flat JSON object.
 */
class CenterLexical : HashMap<String, String>()
