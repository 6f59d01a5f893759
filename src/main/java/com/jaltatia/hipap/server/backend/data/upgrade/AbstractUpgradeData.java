/*
 * Runs one data-upgrade step inside its own JPA transaction. upgrade opens a fresh EntityManager,
 * begins a transaction, lets the subclass change data in doUpgrade, and then commits. Any
 * exception is logged at warn level and the transaction is rolled back, so a failing step never
 * throws to its caller.
 */
package com.jaltatia.hipap.server.backend.data.upgrade;

import com.jaltatia.hipap.server.db.DAO.DatabaseManager;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractUpgradeData implements IUpgradeData {
    protected static final Logger logger = LoggerFactory.getLogger(AbstractUpgradeData.class);

    @Override
    public void upgrade() {
        EntityManager em = getEntityManager();
        em.getTransaction().begin();
        try {
            doUpgrade(em);
            em.getTransaction().commit();
        } catch (Exception e) {
            logger.warn(e.toString(), e);
            rollback(em);
        } finally {
            em.close();
        }
        return;
    }

    protected abstract void doUpgrade(EntityManager em) throws Exception;

    protected void rollback(EntityManager em) {
        em.getTransaction().rollback();
    }

    /**
     * Each call creates a new EntityManager from the shared factory, and upgrade closes it in its
     * finally block whether the step committed or rolled back.
     */
    protected EntityManager getEntityManager() {
        return DatabaseManager.getInstance().getEntityManagerFactory().createEntityManager();
    }

}
