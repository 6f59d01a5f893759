package com.jaltatia.hipap.server.db.DAO;

import com.jaltatia.hipap.server.db.model.Tree;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In this DAO, trees are looked up by treeType, and editTree treats the type as the key.
 */
public class TreeDAO extends AbstractEntityManager {

	Logger logger = LoggerFactory.getLogger(TreeDAO.class);

	public TreeDAO(EntityManager em) {
		super(em);
	}

	/**
	 * delete the tree from the DB
	 * 
	 * @param treeID
	 * @throws Exception
	 */
	public void deleteTree(Long treeID) throws Exception {

		Tree tfound = em.find(Tree.class, treeID);

		if (null == tfound) {
			return;
		}
		remove(tfound);
	}

	/**
	 * edit the tree of the same tree type
	 * 
	 * @param tree
	 * @throws Exception
	 */
	public void editTree(Tree tree) throws Exception {

		// The incoming tree's own ID is ignored. It takes the ID of the stored tree with the same
		// type, so merge overwrites that row. When no tree of that type is stored, nothing is
		// written.
		Tree tfound = getTreeByTreeType(tree.getTreeType());
		if (null == tfound) {
			return;
		}

		tree.setTreeID(tfound.getTreeID());

		merge(tree);
	}

	/**
	 * get the tree with the given tree type
	 * 
	 * @return the last tree found, or null
	 * @throws Exception
	 */
	public Tree getTreeByTreeType(String treeType) throws Exception {
		Tree tfound = null;
		Query query = em
				.createQuery("select t from Tree t where t.treeType = :treeType");
		query.setParameter("treeType", treeType);

		List<?> trees = query.getResultList();
		logger.debug(trees.size() + " tree(s) found");
		// With several trees of one type, the last in result order is returned. No match returns
		// null.
		for (Object t : trees) {
			tfound = (Tree) t;
		}

		return tfound;
	}

}
