// Stand-in for the game's person (officer or commander).
package com.fs.starfarer.api.characters;

public class PersonAPI {}
