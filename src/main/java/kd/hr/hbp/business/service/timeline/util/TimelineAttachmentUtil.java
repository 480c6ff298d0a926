/*
 * Copies attachments from original records to their copies and saves them as temporary
 * attachments. Callers first fill an origin-id-to-copy-ids map with recordCopyDataIdMap. They then
 * pass that map, or a single original and copy pair, to a copyAttachments overload. That overload
 * reads each original's attachments, stores every file again through saveAsTempFile, and queues
 * one HisAttachmentBo per copy and attachment key on the TimelineHandlerResult. saveAttachments
 * later writes that queued list, grouped by record id. Download URLs go through getPathUrl before
 * saveAsTempFile, because saveAsTempFile reads the path parameter exactly as it finds it.
 */
package kd.hr.hbp.business.service.timeline.util;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.hr.hbp.business.domain.model.timeline.TimelineHandlerResult;
import kd.hr.hbp.business.service.history.core.HisModelAttachmentService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.history.HisAttachmentBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * <br/>
 *
 * @description: 时间轴附件工具类
 */
@SdkInternal
public class TimelineAttachmentUtil {

	private static final Log LOGGER = LogFactory.getLog(TimelineAttachmentUtil.class);

	/**
	 * url参数的匹配正则
	 */
	private static final Pattern URL_PATH_PATTERN = Pattern.compile("download.do\\?path=([^&]*)");

	/**
	 * @description 记录复制的附件数据id信息
	 * @param originData 原始数据
	 * @param newCopyData 复制的新数据
	 * @param copyDataIdMap 复制的数据id映射关系（原数据id和对应的复制数据id集合，原始数据可以对应多个复制数据）
	 */
	public static void recordCopyDataIdMap(DynamicObject originData, DynamicObject newCopyData,
			Map<Long, Set<Long>> copyDataIdMap) {
		long originDataId = originData.getLong("id");
		// When the origin id is already present, the existing set is returned and mutated in
		// place, and putIfAbsent below does nothing; otherwise the fresh set is stored. A copy id
		// recorded twice for the same origin collapses into one entry.
		Set<Long> newCopyIds = copyDataIdMap.getOrDefault(originDataId, Sets.newHashSetWithExpectedSize(16));
		newCopyIds.add(newCopyData.getLong("id"));
		copyDataIdMap.putIfAbsent(originDataId, newCopyIds);
	}

	/**
	 * @description 复制附件
	 * @param entityNumber 记录数据表的实体标识
	 * @param copyDataIdMap 要复制到的数据id映射关系（原始数据id对应的复制数据的id集合）
	 * @param result 保存结果
	 */
	public static void copyAttachments(String entityNumber, Map<Long, Set<Long>> copyDataIdMap,
			TimelineHandlerResult result) {
		if (copyDataIdMap == null || copyDataIdMap.isEmpty()) {
			return;
		}
		// key是附件配置键，值是有附件的数据id集合
		Map<String, List<Long>> hasAttachmentsIdMap = Maps.newHashMapWithExpectedSize(16);
		// key是附件配置键，value是附件绑定的实体标识
		Map<String, String> attachmentKeyMap = HisModelAttachmentService.getInstance()
				.getAttachmentKeys(entityNumber, copyDataIdMap.keySet(), hasAttachmentsIdMap);
		// getAttachmentKeys fills hasAttachmentsIdMap as a side effect, so both maps are only
		// meaningful after this call.
		if (hasAttachmentsIdMap.isEmpty() || attachmentKeyMap.isEmpty()) {
			return;
		}
		// 遍历有附件的字段，保存附件数据
		for (Map.Entry<String, String> attachmentKeyEntry : attachmentKeyMap.entrySet()) {
			String attachKey = attachmentKeyEntry.getKey();
			String bindEntityNumber = attachmentKeyEntry.getValue();
			// 查询字段对应的有附件的数据id
			List<Long> hasAttachmentsIds = hasAttachmentsIdMap.get(attachKey);
			if (hasAttachmentsIds == null || hasAttachmentsIds.isEmpty()) {
				continue;
			}
			// 复制附件
			Map<String, List<Map<String, Object>>> attachmentsMap = AttachmentServiceHelper.getAttachments(
					bindEntityNumber, hasAttachmentsIds.toArray(new Object[0]), attachKey, true);
			// Keys of attachmentsMap are original record ids as strings, e.g. "1001" is parsed to
			// 1001L to find its copies; ids with no recorded copies are skipped.
			attachmentsMap.forEach((idStr, attachments) -> {
				// 找到对应的原始数据id，从而找对应的复制数据id
				Set<Long> copyDyIds = copyDataIdMap.get(Long.parseLong(idStr));
				if (copyDyIds == null) {
					return;
				}
				Iterator<Long> it = copyDyIds.iterator();
				// Each copy gets its own list, and every attachment is read and stored as a
				// separate temp file per copy: two copies of a record with three attachments
				// produce six temp files.
				while (it.hasNext()) {
					Long copyDyId = it.next();
					List<Map<String, Object>> newAttachments = new ArrayList<>(attachmentsMap.size());
					for (Map<String, Object> attachment : attachments) {
						Map<String, Object> newAttachment = new HashMap<>(16);
						String url = (String) attachment.get("url");
						String name = (String) attachment.get("name");
						// 转换为可直接获取文件的路径
						url = getPathUrl(url);
						newAttachment.put("url", saveAsTempFile(url, name));
						// 生成新的uid
						newAttachment.put("uid", AttachmentServiceHelper.generateUid());
						newAttachment.put("name", name);
						newAttachment.put("size", attachment.get("size"));
						newAttachment.put("status", attachment.get("status"));
						newAttachment.put("entityNum", bindEntityNumber);
						newAttachment.put("billPkId", copyDyId);
						// 创建时间同时作为上传时间
						Long createDate = (Long) attachment.get("createdate");
						newAttachment.put("createdate", createDate);
						newAttachment.put("uploadTime", createDate);
						// 最后修改时间转为毫秒
						Date lastModified = (Date) attachment.get("lastModified");
						if (lastModified != null) {
							newAttachment.put("lastModified", lastModified.getTime());
						}
						newAttachment.put("createUserId", attachment.get("createUserId"));
						newAttachments.add(newAttachment);
					}

					HisAttachmentBo hisAttachmentBo = new HisAttachmentBo();
					hisAttachmentBo.setEntityNumber(bindEntityNumber);
					hisAttachmentBo.setId(copyDyId);
					hisAttachmentBo.setAttachKey(attachKey);
					hisAttachmentBo.setAttachments(newAttachments);
					// Only queued here; nothing is persisted until saveAttachments receives
					// result.getAttachmentBos().
					result.getAttachmentBos().add(hisAttachmentBo);
				}
			});
		}
	}

	/**
	 * @description 拷贝原始数据附件（可能会有多个附件配置）
	 * @param originDy 原始数据
	 * @param copyDy 复制数据
	 * @param result 保存结果
	 */
	public static void copyAttachments(DynamicObject originDy, DynamicObject copyDy, TimelineHandlerResult result) {
		// The original's entity type name is the bill type used to find its rows in
		// bos_attachment, together with the original id.
		String entityNumber = originDy.getDataEntityType().getName();
		HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_attachment");
		// 过滤出附件表中，有附件的数据
		DynamicObject[] attachmentKeyDys = helper.queryOriginalArray("fattachmentpanel",
				new QFilter[] { new QFilter("finterid", "=", originDy.getString("id")),
						new QFilter("fbilltype", "=", entityNumber) });
		// 附件配置键集合
		Set<String> attachKeys = Sets.newHashSetWithExpectedSize(16);
		for (DynamicObject attachmentKeyDy : attachmentKeyDys) {
			attachKeys.add(attachmentKeyDy.getString("fattachmentpanel"));
		}
		if (attachKeys.isEmpty()) {
			return;
		}
		// 遍历有附件的字段，保存附件数据
		for (String attachKey : attachKeys) {
			// 复制附件
			List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(entityNumber,
					originDy.getLong("id"), attachKey);

			List<Map<String, Object>> newAttachments = new ArrayList<>(attachments.size());
			for (Map<String, Object> attachment : attachments) {
				Map<String, Object> newAttachment = new HashMap<>(16);
				String url = (String) attachment.get("url");
				String name = (String) attachment.get("name");
				// 转换为可直接获取文件的路径
				url = getPathUrl(url);
				newAttachment.put("url", saveAsTempFile(url, name));
				// 生成新的uid
				newAttachment.put("uid", AttachmentServiceHelper.generateUid());
				newAttachment.put("name", name);
				newAttachment.put("size", attachment.get("size"));
				newAttachment.put("status", attachment.get("status"));
				newAttachment.put("entityNum", entityNumber);
				// billPkId is the copy id as a string, while the HisAttachmentBo below carries it
				// as a long. Unlike the map-based overload, uploadTime and lastModified are not
				// copied.
				newAttachment.put("billPkId", copyDy.getString("id"));
				newAttachment.put("createdate", attachment.get("createdate"));
				newAttachment.put("createUserId", attachment.get("createUserId"));
				newAttachments.add(newAttachment);
			}

			HisAttachmentBo hisAttachmentBo = new HisAttachmentBo();
			hisAttachmentBo.setEntityNumber(entityNumber);
			hisAttachmentBo.setId(copyDy.getLong("id"));
			hisAttachmentBo.setAttachKey(attachKey);
			hisAttachmentBo.setAttachments(newAttachments);
			result.getAttachmentBos().add(hisAttachmentBo);
		}
	}

	/**
	 * @description 保存附件数据，使用{@link AttachmentServiceHelper#saveTempAttachments}以临时附件方式保存。
	 * @param attachmentBos 附件数据
	 */
	public static void saveAttachments(List<HisAttachmentBo> attachmentBos) {
		// An empty list returns early; a null list throws.
		if (attachmentBos.isEmpty()) {
			return;
		}
		// The entity number, and the app id derived from it, come from the first element only, so
		// every element is saved under that entity and app.
		String entityNumber = attachmentBos.get(0).getEntityNumber();
		// 获取实体所属应用的appId
		String bizAppNumber = EntityMetadataCache.getBizAppNumber(entityNumber);
		AppInfo appInfoByNumber = AppMetadataCache.getAppInfoByNumber(bizAppNumber);
		String appId = appInfoByNumber.getAppId();
		// 按数据id分组，每条数据保存一次
		Map<Long, List<HisAttachmentBo>> attachmentMap = attachmentBos.stream()
				.collect(Collectors.groupingBy(HisAttachmentBo::getId));
		// 保存附件
		attachmentMap.forEach((id, attachments) -> {
			Map<String, Object> attachmentInfoMap = Maps.newHashMapWithExpectedSize(16);
			for (HisAttachmentBo attachment : attachments) {
				// 组装数据（key是附件字段，value是对应的附件列表）
				attachmentInfoMap.put(attachment.getAttachKey(), attachment.getAttachments());
			}
			AttachmentServiceHelper.saveTempAttachments(entityNumber, id, appId, attachmentInfoMap);
		});
	}

	/**
	 * @description 把附件文件保存为临时文件，返回临时文件的绝对url。
	 * @param url 附件下载url（包含download.do?path=参数）
	 * @param name 文件名
	 * @return 临时文件url
	 */
	public static String saveAsTempFile(String url, String name) {
		FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
		TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		// find takes the first "path=" parameter anywhere in the URL; the captured text is used
		// undecoded.
		Matcher matcher = URL_PATH_PATTERN.matcher(url);
		String path = "";
		if (matcher.find()) {
			path = matcher.group(1);
		}
		// 获取文件流
		InputStream inputStream = attachmentFileService.getInputStream(path);
		// 转换并存入临时文件
		String tempUrl;
		try {
			tempUrl = tempFileCache.saveAsUrl(name, inputStream, 2 * 60 * 60);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException exception) {
					LOGGER.error(exception);
				}
			}
		}
		String address = RequestContext.get().getClientFullContextPath();
		if (HRStringUtils.isEmpty(address)) {
			address = UrlService.getDomainContextUrl();
		}
		if (!address.endsWith("/")) {
			address = address + "/";
		}
		tempUrl = address + tempUrl;
		return tempUrl;
	}

	/**
	 * 解码url中的path参数，并转换为附件路径
	 * 
	 * @param url 附件下载url
	 * @return path参数之前的部分加上处理后的path
	 */
	public static String getPathUrl(String url) {
		// Example: "x/download.do?path=a%2Fb.txt" splits into "x/download.do?" and "a%2Fb.txt".
		// The second part decodes to "a/b.txt", is passed through FilePathUtil.dealPath with
		// "attach", and is rejoined after "path=".
		String beforePath = StringUtils.substringBefore(url, "path=");
		String path = StringUtils.substringAfter(url, "path=");
		try {
			path = URLDecoder.decode(path, "UTF-8");
		} catch (UnsupportedEncodingException exception) {
			// If decoding fails, the undecoded path is still used after logging.
			LOGGER.error(exception);
		}
		return beforePath + "path=" + FilePathUtil.dealPath(path, "attach");
	}
}
