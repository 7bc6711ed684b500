/*
 * Backs a dual-tree picker where the user chooses schedule plans to export, then returns the
 * chosen ids to the parent page. A full tree of cloud, app and schedule nodes is built from the
 * app service and sch_schedule data. Clouds and apps without schedules are pruned, and leftover
 * schedules go under an unassigned node. The tree is kept as JSON in the page cache. Both visible
 * trees are views derived from it by AppTreeBuilder, using each side's search text and the
 * selected id set, both also held in the page cache. Add and remove buttons edit that id set and
 * rebuild the views; the OK button validates the set and returns it.
 */
package kd.bos.schedule.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * Acts as its own search and tree-check listener; the handlers below rebuild the affected view
 * from getRoot and the cached filter and selection, rather than trusting what the control
 * currently holds.
 */
public class ScheduleExportPlugin extends AbstractFormPlugin
		implements SearchEnterListener, TreeNodeCheckListener {

	private static final String KEY_LEFTTREEVIEW = "lefttree";
	private static final String KEY_RIGHTTREEVIEW = "righttree";
	private static final String KEY_LEFTSEARCHAP = "leftsearch";
	private static final String KEY_RIGHTSEARCHAP = "rightsearch";
	private static final String KEY_LEFTALL = "leftselectall";
	private static final String KEY_RIGHTALL = "rightselectall";
	private static final String KEY_LEFTCOUNT = "leftcount";
	private static final String KEY_RIGHTCOUNT = "rightcount";
	/**
	 * Page cache keys: the serialized full tree, the left and right search texts, and the JSON set
	 * of selected schedule ids. Cached values outlive this plugin object, so the state survives
	 * between requests of the same page.
	 */
	private static final String CACHE_ROOTNODE = "cache_rootNodeStr";
	private static final String CACHEKEY_LEFTFILTERCONTENT = "cache_leftfilter";
	private static final String CACHEKEY_RIGHTFILTERCONTENT = "cache_rightfilter";
	private static final String CACHEKEY_CHECKEDSCHEDULENODE = "cache_checkedschedulenode";

	private static final String BOS_SCHEDULE_FORMPLUGIN = "bos-schedule-formplugin";

	/**
	 * Count label text: selected leaves over shown leaves; for example, 3 of 12 gives "(3/12)".
	 */
	private static String COUNTPATTERN = "(%s/%s)";
	/**
	 * Key in the tree state's node maps whose value "true" marks a non-leaf node; leaf counting
	 * and add/remove skip such nodes.
	 */
	private static String TREENODE_PARENTMARK = "isParent";
	/**
	 * Data value that marks cloud nodes; getLeafNodes and AppTreeBuilder only descend through
	 * children whose data equals it.
	 */
	private static String TREENODE_CLOUDMARK = "cloud";

	@Override
	public void registerListener(EventObject e) {
		// Wires both search boxes, both trees and the add, remove and OK buttons to this plugin,
		// so the search, treeNodeCheck and click methods below receive their events.
		super.registerListener(e);
		Search appSearch = this.getControl(KEY_LEFTSEARCHAP);
		appSearch.addEnterListener(this);
		Search selectedSearch = this.getControl(KEY_RIGHTSEARCHAP);
		selectedSearch.addEnterListener(this);
		TreeView apptreeview = this.getControl(KEY_LEFTTREEVIEW);
		apptreeview.addTreeNodeCheckListener(this);
		TreeView selectedtree = this.getControl(KEY_RIGHTTREEVIEW);
		selectedtree.addTreeNodeCheckListener(this);
		this.addClickListeners("btn_addnode", "btn_delnode", "btnok");
	}

	@Override
	public void search(SearchEnterEvent evt) {
		Object src = evt.getSource();
		if (!(src instanceof Search)) {
			return;
		}
		Search search = (Search) src;
		String value = evt.getText();
		switch (search.getKey()) {
		case KEY_LEFTSEARCHAP:
			// The text is cached rather than only applied once, because later check and select-all
			// handlers rebuild the tree and must apply the same filter; a blank text disables
			// filtering in AppTreeBuilder.
			this.getPageCache().put(CACHEKEY_LEFTFILTERCONTENT, value);
			refreshLeftTree();
			break;
		case KEY_RIGHTSEARCHAP:
			this.getPageCache().put(CACHEKEY_RIGHTFILTERCONTENT, value);
			refreshRightTree();
			break;
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The left tree is built here straight from the service and fillScheduleNode, so its first
		// count covers every schedule, for example "(0/40)" when 40 schedules exist.
		TreeNode leftRoot = BizAppServiceHelp.getRuntimeSubsysTree(null, null, null, "app");
		fillScheduleNode(leftRoot);
		TreeView leftTree = this.getControl(KEY_LEFTTREEVIEW);
		leftTree.addNode(leftRoot);
		this.updateCountLabel(KEY_LEFTCOUNT, String.format(COUNTPATTERN, 0, this.getLeafNodes(leftRoot).size()));

		TreeView rightTree = this.getControl(KEY_RIGHTTREEVIEW);
		// The right side starts as a bare copy of the root with no children, so nothing appears
		// selected and its label reads "(0/0)".
		TreeNode rightRoot = new TreeNode(leftRoot.getParentid(), leftRoot.getId(), leftRoot.getText(),
				leftRoot.getData());
		rightRoot.setIsOpened(true);
		rightRoot.setExpend(true);
		rightTree.addNode(rightRoot);
		this.updateCountLabel(KEY_RIGHTCOUNT, String.format(COUNTPATTERN, 0, 0));
	}

	private void refreshLeftTree() {
		String filterValue = this.getPageCache().get(CACHEKEY_LEFTFILTERCONTENT);
		// Rebuilds the left view from the cached full tree with the current left filter;
		// onlyChecked is false, so selected schedules stay visible and are only marked. The label
		// resets its selected part to 0 because the view is replaced.
		AppTreeBuilder builder = new AppTreeBuilder(this.getRoot(), false, filterValue, getSelectedScheduleIds());
		TreeNode node = builder.build();
		TreeView treeView = this.getControl(KEY_LEFTTREEVIEW);
		treeView.updateNode(node);
		this.updateCountLabel(KEY_LEFTCOUNT, String.format(COUNTPATTERN, 0, this.getLeafNodes(node).size()));
	}

	private void refreshRightTree() {
		String filterValue = this.getPageCache().get(CACHEKEY_RIGHTFILTERCONTENT);
		// Same as the left refresh, but onlyChecked is true, so only ids in the selected set
		// survive, still narrowed by the right filter.
		AppTreeBuilder builder = new AppTreeBuilder(this.getRoot(), true, filterValue, getSelectedScheduleIds());
		TreeNode node = builder.build();
		TreeView treeView = this.getControl(KEY_RIGHTTREEVIEW);
		treeView.updateNode(node);
		this.updateCountLabel(KEY_RIGHTCOUNT, String.format(COUNTPATTERN, 0, this.getLeafNodes(node).size()));
	}

	@Override
	public void treeNodeCheck(TreeNodeCheckEvent evt) {
		if (!(evt.getSource() instanceof TreeView)) {
			return;
		}
		TreeView treeView = (TreeView) evt.getSource();
		String key = treeView.getKey();
		// Counts checked entries whose parent mark is not "true", i.e. schedule leaves; cloud and
		// app nodes are excluded from the count.
		List<Map<String, Object>> checkedNodes = treeView.getTreeState().getSelectedNodes();
		int select = 0;
		for (Map<String, Object> checkedNode : checkedNodes) {
			if (!Boolean.parseBoolean(String.valueOf(checkedNode.get(TREENODE_PARENTMARK)))) {
				select++;
			}
		}
		int total = 0;
		String filterValue = "";
		AppTreeBuilder builder;
		TreeNode currentRoot = new TreeNode();
		String labelKey = "";
		// Total is recomputed from a rebuilt view with the same filter and selection as the shown
		// tree. The select-all box is ticked only on a check event whose leaf count equals that
		// total; for example, 5 checked of 5 shown ticks it, while 4 of 5 or any uncheck clears
		// it.
		if (StringUtils.equalsIgnoreCase(key, KEY_LEFTTREEVIEW)) {
			filterValue = this.getPageCache().get(CACHEKEY_LEFTFILTERCONTENT);
			builder = new AppTreeBuilder(this.getRoot(), false, filterValue, getSelectedScheduleIds());
			currentRoot = builder.build();
			labelKey = KEY_LEFTCOUNT;
			total = this.getLeafNodes(currentRoot).size();
			if (!evt.getChecked()) {
				this.setSelectAllMark(KEY_LEFTALL, false);
			} else if (evt.getChecked() && select == total) {
				this.setSelectAllMark(KEY_LEFTALL, true);
			} else {
				this.setSelectAllMark(KEY_LEFTALL, false);
			}
		} else if (StringUtils.equalsIgnoreCase(key, KEY_RIGHTTREEVIEW)) {
			filterValue = this.getPageCache().get(CACHEKEY_RIGHTFILTERCONTENT);
			builder = new AppTreeBuilder(this.getRoot(), true, filterValue, getSelectedScheduleIds());
			currentRoot = builder.build();
			labelKey = KEY_RIGHTCOUNT;
			total = this.getLeafNodes(currentRoot).size();
			if (!evt.getChecked()) {
				this.setSelectAllMark(KEY_RIGHTALL, false);
			} else if (evt.getChecked() && select == total) {
				this.setSelectAllMark(KEY_RIGHTALL, true);
			} else {
				this.setSelectAllMark(KEY_RIGHTALL, false);
			}
		}
		this.updateCountLabel(labelKey, String.format(COUNTPATTERN, select, total));
	}

	@Override
	public void click(EventObject evt) {
		Object src = evt.getSource();
		if (!(src instanceof Button)) {
			return;
		}
		Button button = (Button) src;
		// A fresh set is read from the page cache, so the edits below only take effect once
		// saveSelectedScheduleIds writes it back.
		Set<String> leafSelectedNodeIds = this.getSelectedScheduleIds();
		switch (button.getKey()) {
		case "btn_addnode":
			TreeView view = this.getControl(KEY_LEFTTREEVIEW);
			view.getTreeState().getCheckedNodes().forEach(node -> {
				if (!Boolean.parseBoolean(String.valueOf(node.get(TREENODE_PARENTMARK)))) {
					leafSelectedNodeIds.add(node.get("id"));
				}
			});
			this.saveSelectedScheduleIds(leafSelectedNodeIds);
			// 刷新已选节点，不用刷新可选节点
			refreshRightTree();
			// The right view was just rebuilt with nothing checked, so its select-all mark is
			// cleared to match.
			this.setSelectAllMark(KEY_RIGHTALL, false);
			break;
		case "btn_delnode":
			// Removing ids also changes the left view, because selected nodes there are marked
			// checkable, so both sides are rebuilt and both select-all marks reset.
			view = this.getControl(KEY_RIGHTTREEVIEW);
			view.getTreeState().getCheckedNodes().forEach(node -> {
				if (!Boolean.parseBoolean(String.valueOf(node.get(TREENODE_PARENTMARK)))) {
					leafSelectedNodeIds.remove(node.get("id"));
				}
			});
			this.saveSelectedScheduleIds(leafSelectedNodeIds);
			refreshLeftTree();
			refreshRightTree();
			this.setSelectAllMark(KEY_LEFTALL, false);
			this.setSelectAllMark(KEY_RIGHTALL, false);
			break;
		case "btnok":
			Map<String, Object> returnData = new HashMap<>(3);
			Set<String> selectedIds = getSelectedScheduleIds();
			// Rejects an empty selection and more than 1000 ids (1001 fails, 1000 passes) with a
			// tip, keeping the dialog open.
			if (selectedIds.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择需要导出的调度文件。",
						"ScheduleExportPlugin_1", BOS_SCHEDULE_FORMPLUGIN));
				return;
			}
			if (selectedIds.size() > 1000) {
				this.getView().showTipNotification(ResManager.loadKDString("单次导出最多允许选择1000条计划。",
						"ScheduleExportPlugin_2", BOS_SCHEDULE_FORMPLUGIN));
				return;
			}
			// Hands the selected id set and the override field value back to the parent under
			// "scheduleIds" and "override", then closes this dialog.
			returnData.put("scheduleIds", this.getSelectedScheduleIds());
			returnData.put("override", this.getModel().getValue("override"));
			this.getView().returnDataToParent(returnData);
			this.getView().close();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// Only the two select-all checkboxes are handled; every other field change returns at
		// once.
		if (!StringUtils.equalsIgnoreCase(key, KEY_LEFTALL) && !StringUtils.equalsIgnoreCase(key, KEY_RIGHTALL)) {
			return;
		}
		Boolean value = (Boolean) e.getChangeSet()[0].getNewValue();
		String filterValue = "";
		AppTreeBuilder builder;
		int total = 0;
		TreeView treeView = null;
		String labelKey = "";
		if (StringUtils.equalsIgnoreCase(key, KEY_LEFTALL)) {
			filterValue = this.getPageCache().get(CACHEKEY_LEFTFILTERCONTENT);
			builder = new AppTreeBuilder(this.getRoot(), false, filterValue, getSelectedScheduleIds());
			TreeNode node = builder.build();
			total = this.getLeafNodes(node).size();
			treeView = this.getControl(KEY_LEFTTREEVIEW);
			labelKey = KEY_LEFTCOUNT;
		} else {
			filterValue = this.getPageCache().get(CACHEKEY_RIGHTFILTERCONTENT);
			builder = new AppTreeBuilder(this.getRoot(), true, filterValue, getSelectedScheduleIds());
			treeView = this.getControl(KEY_RIGHTTREEVIEW);
			TreeNode node = builder.build();
			total = this.getLeafNodes(node).size();
			labelKey = KEY_RIGHTCOUNT;
		}
		// Checking or unchecking the children of the rebuilt root acts on the cloud nodes of the
		// current view. The label is set directly to "(total/total)" or "(0/total)" instead of
		// being counted from the tree state.
		if (value) {
			treeView.checkNodes(builder.build().getChildren());
			this.updateCountLabel(labelKey, String.format(COUNTPATTERN, total, total));
		} else {
			List<String> nodeIds = new ArrayList<>(10);
			builder.build().getChildren().forEach(t -> nodeIds.add(t.getId()));
			treeView.uncheckNodes(nodeIds);
			this.updateCountLabel(labelKey, String.format(COUNTPATTERN, 0, total));
		}
	}

	private void setSelectAllMark(String key, boolean select) {
		// Sets the mark between beginInit and endInit, then calls updateView, so the page shows
		// the mark derived from the tree state.
		this.getModel().beginInit();
		this.getModel().setValue(key, select);
		this.getModel().endInit();
		this.getView().updateView(key);
	}

	private void updateCountLabel(String key, String value) {
		Label label = this.getControl(key);
		label.setText(value);
	}

	/**
	 * Walks exactly three levels, root, then cloud-marked children, then apps, and collects the
	 * ids of the apps' children. Nodes whose data is not the cloud mark are skipped, and a set
	 * collapses duplicate ids, so the size is the count of distinct schedules in a view.
	 */
	private Set<String> getLeafNodes(TreeNode node) {
		Set<String> nodeIds = new HashSet<>(10);
		List<TreeNode> cloudNodes = node.getChildren();
		if (cloudNodes != null) {
			cloudNodes.forEach(n -> {
				if (!StringUtils.equals(TREENODE_CLOUDMARK, String.valueOf(n.getData()))) {
					return;
				}
				List<TreeNode> apps = n.getChildren();
				if (apps != null) {
					for (TreeNode app : apps) {
						List<TreeNode> schedules = app.getChildren();
						if (schedules != null) {
							for (TreeNode schNode : schedules) {
								nodeIds.add(schNode.getId());
							}
						}
					}
				}
			});
		}
		return nodeIds;
	}

	private Set<String> getSelectedScheduleIds() {
		// Returns a new empty set when nothing is cached yet, otherwise a set decoded from the
		// JSON written by saveSelectedScheduleIds.
		String idStr = this.getPageCache().get(CACHEKEY_CHECKEDSCHEDULENODE);
		if (StringUtils.isBlank(idStr)) {
			return new HashSet<>(3);
		}
		return SerializationUtils.fromJsonString(idStr, Set.class);
	}

	/**
	 * Collects app node ids by recursion. A node with data "app" adds its own id when it is
	 * checkable or onlySelected is false. When onlySelected is false, a checkable cloud-marked
	 * node adds each direct child id without descending. Any other node recurses into its
	 * children, and a non-app leaf yields an empty set.
	 */
	private Set<String> getAppNodeIds(TreeNode root, boolean onlySelected) {
		Set<String> result = new HashSet<>(10);
		List<TreeNode> childs = root.getChildren();
		if (StringUtils.equals("app", String.valueOf(root.getData())) && (root.isCheckable() || !onlySelected)) {
			result.add(root.getId());
		} else {
			if (childs == null) {
				return result;
			}
			boolean isCloudNode = StringUtils.equals(TREENODE_CLOUDMARK, String.valueOf(root.getData()));
			for (TreeNode child : childs) {
				if (root.isCheckable() && !onlySelected && isCloudNode) {
					result.add(child.getId());
					continue;
				}
				result.addAll(getAppNodeIds(child, onlySelected));
			}
		}
		return result;
	}

	private void saveSelectedScheduleIds(Set<String> ids) {
		String idStr = SerializationUtils.toJsonString(ids);
		this.getPageCache().put(CACHEKEY_CHECKEDSCHEDULENODE, idStr);
	}

	/**
	 * Per-object cache of the full tree; getRoot fills it on first use.
	 */
	private TreeNode root = null;

	private TreeNode getRoot() {
		if (root == null) {
			// On first use in a page, builds and caches the tree as JSON. Later calls on a new
			// plugin object decode that JSON instead of querying the services and sch_schedule
			// again.
			String rootStr = this.getPageCache().get(CACHE_ROOTNODE);
			if (StringUtils.isBlank(rootStr)) {
				TreeNode node = BizAppServiceHelp.getRuntimeSubsysTree(null, null, null, "app");
				fillScheduleNode(node);
				String str = SerializationUtils.toJsonString(node);
				root = node;
				this.getPageCache().put(CACHE_ROOTNODE, str);
			} else {
				root = SerializationUtils.fromJsonString(rootStr, TreeNode.class);
			}
		}
		return root;
	}

	private void fillScheduleNode(TreeNode root) {
		List<TreeNode> clouds = root.getChildren();
		if (clouds == null) {
			return;
		}
		// 记录出现在计划数据里面的计划id，用于过滤出剩下的调度文件
		List<String> assignedSchIds = new ArrayList<>(10);
		// Explicit iterators let clouds and apps be removed while they are being walked; a cloud
		// with no apps is dropped at once.
		for (Iterator<TreeNode> cloudIterator = clouds.iterator(); cloudIterator.hasNext();) {
			TreeNode cloud = cloudIterator.next();
			List<TreeNode> apps = cloud.getChildren();
			if (apps == null || apps.isEmpty()) {
				cloudIterator.remove();
				continue;
			}

			Set<String> appIds = new HashSet<>(3);
			for (TreeNode app : apps) {
				appIds.add(app.getId());
			}
			// 查询云节点下所有的应用，包含基础应用和扩展应用
			DynamicObjectCollection allBizApps = BizAppServiceHelp.getAllBizAppsByCloudID(cloud.getId());
			// 此云节点下树中应用的id与编码
			Map<String, String> appNums = new HashMap<>(3);
			for (DynamicObject bizApp : allBizApps) {
				if (appIds.contains(bizApp.get("id"))) {
					appNums.put(bizApp.getString("id"), bizApp.getString("number"));
				}
			}
			QFilter f = new QFilter("job.taskclassname.appid", "in", appNums.values());
			// Two queries use the same filter: the load gives each schedule's name by primary key,
			// and the query gives its app number, used to group schedule ids per app number.
			DynamicObject[] nameObjs = BusinessDataServiceHelper.load("sch_schedule", "id,name",
					new QFilter[] { f });
			// 计划名称
			Map<String, String> scheduleNameInfos = new HashMap<>(nameObjs.length);
			for (DynamicObject nameObj : nameObjs) {
				scheduleNameInfos.put(nameObj.getPkValue().toString(), nameObj.getString("name"));
			}
			// 计划数据
			DynamicObjectCollection objs = QueryServiceHelper.query("sch_schedule", "id,job.taskclassname.appid",
					new QFilter[] { f });
			Map<String, Set<String>> appidScheduleinfos = new HashMap<>(objs.size());
			for (DynamicObject obj : objs) {
				String appid = obj.getString("job.taskclassname.appid");
				if (StringUtils.isNotEmpty("appid")) {
					Set<String> schIds = appidScheduleinfos.get(appid);
					if (schIds == null) {
						schIds = new HashSet<>(8);
						appidScheduleinfos.put(appid, schIds);
					}
					schIds.add(String.valueOf(obj.get("id")));
				}
			}

			for (Iterator<TreeNode> appIterator = apps.iterator(); appIterator.hasNext();) {
				TreeNode app = appIterator.next();
				// Looks up schedules by the app's number. Apps with no schedules are removed, and
				// each remaining schedule gets a node whose parent id is the app id and whose data
				// is "schedule".
				Set<String> scheduleInfos = appidScheduleinfos.get(appNums.get(app.getId()));
				if (scheduleInfos == null || scheduleInfos.isEmpty()) {
					appIterator.remove();
					continue;
				}
				assignedSchIds.addAll(scheduleInfos);
				for (String schId : scheduleInfos) {
					List<TreeNode> childs = app.getChildren();
					if (childs == null) {
						childs = new ArrayList<>();
						app.setChildren(childs);
					}
					String name = scheduleNameInfos.get(schId);
					childs.add(new TreeNode(app.getId(), schId, name, "schedule"));
				}
			}
			// Drops the cloud when pruning left it without apps.
			if (cloud.getChildren() == null || cloud.getChildren().isEmpty()) {
				cloudIterator.remove();
			}
		}

		// Schedules not attached to any app above are gathered under one extra unassigned cloud
		// and app, using the fixed ids "unkown_cloud" and "unkown_app". This is skipped when no
		// such schedule exists or no cloud survived pruning, because the new cloud copies its
		// parent id from the first cloud.
		QFilter f = new QFilter("id", "not in", assignedSchIds);
		DynamicObject[] objs = BusinessDataServiceHelper.load("sch_schedule", "id,name", new QFilter[] { f });
		if (objs.length > 0 && !clouds.isEmpty()) {
			TreeNode otherCloud = new TreeNode(clouds.get(0).getParentid(), "unkown_cloud",
					ResManager.loadKDString("未分配", "ScheduleExportPlugin_3", BOS_SCHEDULE_FORMPLUGIN), TREENODE_CLOUDMARK);
			clouds.add(otherCloud);
			TreeNode otherApp = new TreeNode("unkown_cloud", "unkown_app",
					ResManager.loadKDString("未分配", "ScheduleExportPlugin_3", BOS_SCHEDULE_FORMPLUGIN), "app");
			otherCloud.setChildren(new ArrayList<>(1));
			otherApp.setChildren(new ArrayList<>(objs.length));
			otherCloud.getChildren().add(otherApp);
			for (DynamicObject obj : objs) {
				otherApp.addChild(
						new TreeNode("unkown_app", obj.getPkValue().toString(), obj.getString("name"), "schedule"));
			}
		}
	}

	private Map<String, String> getScheduleIdsByAppId(Set<String> appIds) {
		// Merges the task-define ids indexed under each given app id. It returns an empty map when
		// none are found; otherwise it loads the matching schedules and returns their primary key
		// mapped to name.
		Map<String, List<String>> taskIndexs = this.getTaskIndexs();
		List<String> taskIds = new ArrayList<>(10);
		for (String appId : appIds) {
			List<String> data = taskIndexs.get(appId);
			if (data != null) {
				taskIds.addAll(data);
			}
		}
		if (taskIds.isEmpty()) {
			return new HashMap<>(3);
		}
		QFilter f = new QFilter("job.taskclassname.appid", "in", taskIds);
		DynamicObject[] objs = BusinessDataServiceHelper.load("sch_schedule", "id,name", new QFilter[] { f });
		Map<String, String> result = new HashMap<>(objs.length);
		for (DynamicObject obj : objs) {
			result.put(obj.getPkValue().toString(), obj.getString("name"));
		}
		return result;
	}

	private Map<String, List<String>> localTaskIndexs = null;

	private Map<String, List<String>> getTaskIndexs() {
		// The index is built once per plugin object and reused from the field afterwards.
		if (localTaskIndexs != null) {
			return localTaskIndexs;
		}

		Map<String, String> originExtendAppRelMap = new HashMap<>();
		Map<String, String> appNumIndex = new HashMap<>();
		getOriginExtendAppRelMap(originExtendAppRelMap, appNumIndex);
		localTaskIndexs = getTaskIndexMap(originExtendAppRelMap, appNumIndex);
		return localTaskIndexs;
	}

	/**
	 * Fills both maps passed in and returns the first. Base apps (type "0") map "app_"+id to
	 * itself and their number to their own id. Extension apps map to their master, so an app with
	 * id E1, number ext and masterid B1 gives "app_E1" to "app_B1" and ext to B1.
	 */
	private Map<String, String> getOriginExtendAppRelMap(Map<String, String> originExtendAppRelMap,
			Map<String, String> appNumIndex) {
		DynamicObjectCollection allApps = BizAppServiceHelp.getAllBizApps();
		for (DynamicObject app : allApps) {
			String type = app.getString("type");
			String number = app.getString("number");
			String appId = app.getString("id");
			String nodeId = "app_" + appId;
			// 基础应用特征是type为0
			if ("0".equals(type)) {
				originExtendAppRelMap.put(nodeId, nodeId);
				appNumIndex.put(number, appId);
				continue;
			}
			// 扩展应用的masterid字段是基础应用的id
			String masterId = app.getString("masterid");
			String masterNodeId = "app_" + masterId;
			originExtendAppRelMap.put(nodeId, masterNodeId);
			appNumIndex.put(number, masterId);
		}
		return originExtendAppRelMap;
	}

	private Map<String, List<String>> getTaskIndexMap(Map<String, String> originExtendAppRelMap,
			Map<String, String> appNumIndex) {
		Map<String, List<String>> taskIndex = new HashMap<>();
		String entityName = "sch_taskdefine";
		String fields = "id,appid";
		// The try-with-resources closes the DataSet once all sch_taskdefine rows are read.
		try (DataSet ds = ORM.create().queryDataSet(entityName, entityName, fields, null, null)) {
			for (Row row : ds) {
				String taskId = row.getString("id");
				String appnumber = row.getString("appid");
				// 应用编码型查找最原始的基础应用id
				String masterId = appNumIndex.get(appnumber);
				if (StringUtils.isBlank(masterId)) {
					// appnumber cannot be found, lost key.
					continue;
				}
				if (taskIndex.get(masterId) != null) {
					taskIndex.get(masterId).add(taskId);
				} else {
					List<String> taskIds = new ArrayList<>();
					taskIds.add(taskId);
					taskIndex.put(masterId, taskIds);
				}
			}
		}
		return taskIndex;
	}

	/**
	 * Derives a display tree from the shared full tree without modifying it. Schedules are
	 * narrowed by name filter and, when onlyChecked is set, by the selected id set; the survivors
	 * are regrouped under copied app and cloud nodes, and selected ids are marked checkable.
	 */
	static class AppTreeBuilder {

		private TreeNode root = null;
		private boolean onlyChecked = false;
		private String filter = "";
		private Set<String> selectedNodes = new HashSet<>(3);

		public AppTreeBuilder(TreeNode root, boolean onlyChecked, String filter, Set<String> selectedNodes) {
			this.root = root;
			this.onlyChecked = onlyChecked;
			this.filter = filter;
			this.selectedNodes = selectedNodes;
		}

		public TreeNode build() {
			// Flattens the three levels into lookup maps and lists; LinkedHashMap keeps the source
			// order, so the regrouped view lists clouds, apps and schedules as the full tree does.
			Map<String, TreeNode> allCloudMap = new LinkedHashMap<>(10);
			Map<String, TreeNode> allAppMap = new LinkedHashMap<>(10);
			Map<String, TreeNode> scheduleMap = new LinkedHashMap<>(10);
			List<TreeNode> cloudNodes = root.getChildren();
			List<TreeNode> appNodes = new ArrayList<>(10);
			List<TreeNode> scheduleNodes = new ArrayList<>(10);
			if (cloudNodes != null) {
				cloudNodes.forEach(cloudNode -> {
					if (!StringUtils.equals(TREENODE_CLOUDMARK, String.valueOf(cloudNode.getData()))) {
						return;
					}
					allCloudMap.put(cloudNode.getId(), cloudNode);
					List<TreeNode> apps = cloudNode.getChildren();
					if (apps != null) {
						appNodes.addAll(apps);
						for (TreeNode app : apps) {
							allAppMap.put(app.getId(), app);
							List<TreeNode> schedules = app.getChildren();
							if (schedules != null) {
								scheduleNodes.addAll(schedules);
							}
						}
					}
				});
			}
			// 过滤计划
			boolean needFilter = StringUtils.isNotBlank(filter);
			// Filtering is a case-sensitive substring match on the node text. For example, the
			// filter "sync" keeps "daily sync" and drops "cleanup", while nodes with null text are
			// dropped whenever a filter is set.
			scheduleNodes.forEach(scheduleNode -> {
				if (!StringUtils.equals("schedule", String.valueOf(scheduleNode.getData()))) {
					return;
				}
				// 不需要过滤或者需要过滤且包含关键字
				if ((needFilter && scheduleNode.getText() != null && scheduleNode.getText().contains(filter))
						|| !needFilter) {
					scheduleMap.put(scheduleNode.getId(), scheduleNode);
				}
			});

			if (onlyChecked) {
				// Keeps only schedules whose id is in the selected set, by removing the
				// difference.
				Set<String> toDoRemove = new HashSet<>(scheduleMap.keySet());
				toDoRemove.removeAll(selectedNodes);
				toDoRemove.forEach(scheduleMap::remove);
			}

			// 重新对计划分组
			Map<String, TreeNode> appMap = new LinkedHashMap<>(10);
			Map<String, TreeNode> cloudMap = new LinkedHashMap<>(10);
			// For each surviving schedule, its parent app is found in allAppMap and that app's
			// parent cloud in allCloudMap. Copies are created on first use, so clouds and apps
			// with no surviving schedule never appear in the result.
			for (Map.Entry<String, TreeNode> it : scheduleMap.entrySet()) {
				String pAppid = it.getValue().getParentid();
				TreeNode pAppTree = appMap.get(pAppid);
				TreeNode originAppTree = allAppMap.get(pAppid);
				String pCloudId = originAppTree.getParentid();
				TreeNode pCloudTree = cloudMap.get(pCloudId);
				if (pCloudTree == null) {
					pCloudTree = createNewNode(allCloudMap.get(pCloudId));
					cloudMap.put(pCloudId, pCloudTree);
					List<TreeNode> cloudChilds = pCloudTree.getChildren();
					if (cloudChilds == null) {
						cloudChilds = new ArrayList<>(10);
						pCloudTree.setChildren(cloudChilds);
					}
				}
				if (pAppTree == null) {
					pAppTree = createNewNode(originAppTree);
					appMap.put(pAppid, pAppTree);
					pCloudTree.getChildren().add(pAppTree);
				}
				List<TreeNode> appChilds = pAppTree.getChildren();
				if (appChilds == null) {
					appChilds = new ArrayList<>(10);
					pAppTree.setChildren(appChilds);
				}
				appChilds.add(createNewNode(it.getValue()));
			}
			TreeNode newRoot = createNewNode(root);
			newRoot.setChildren(new ArrayList<>(cloudMap.values()));
			// 设置选中标记，方便界面展示选中框
			for (String nodeId : selectedNodes) {
				TreeNode n = newRoot.getTreeNode(nodeId);
				if (n != null) {
					n.setCheckable(true);
				}
			}
			newRoot.setExpend(true);
			newRoot.setIsOpened(true);
			return newRoot;
		}

		// 用于创建新的节点，避免影响原来的数据
		private TreeNode createNewNode(TreeNode node) {
			TreeNode newNode = new TreeNode(node.getParentid(), node.getId(), node.getText(), node.getData());
			newNode.setExpend(node.isExpend());
			newNode.setIsOpened(node.getIsOpened());
			newNode.setCheckable(node.isCheckable());
			return newNode;
		}
	}
}
