package com.quadatro.quickee.it;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * The caller's data access for Card.
 */
@Stateless
public class Cards {
    @PersistenceContext
    EntityManager em;

    public Long save(String number) {
        Card card = new Card();
        card.number = number;
        em.persist(card);
        return card.id;
    }

    public String stored(Long id) {
        return (String) em.createNativeQuery("SELECT number FROM Card WHERE id = ?1").setParameter(1, id).getSingleResult();
    }

    public String read(Long id) {
        return em.find(Card.class, id).number;
    }
}
