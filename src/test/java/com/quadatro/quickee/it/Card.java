package com.quadatro.quickee.it;

import com.quadatro.quickee.typeadapter.jpa.CryptoConverter;

import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * A caller's entity with a field stored encrypted.
 */
@Entity
public class Card {
    @Id
    @GeneratedValue
    Long id;
    @Convert(converter = CryptoConverter.class)
    String number;
}
