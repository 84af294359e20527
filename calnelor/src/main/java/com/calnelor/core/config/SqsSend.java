/*
 * Forwards collected bill data to SQS queues whose names come from the configured type map: one
 * method sends a bill record and the other sends a PDF file reference. Both do nothing when the
 * plugin flag is off or the map is absent. Otherwise each builds a header with a fresh uuid,
 * account fields, collection time and bill type, rewrites the local data path into an
 * environment-specific one, wraps the payload in a one-element JSON array and logs before and
 * after the send. Every exception is caught and logged, so callers never see a failed send.
 */
package com.calnelor.core.config;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.calnelor.bean.config.AccountTemplateDO;
import com.xxl.job.core.log.XxlJobLogger;
import com.calnelor.utils.DateUtils;
import com.calnelor.xplat.aws.sqs.SqsService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;

import net.wicp.tams.common.Result;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SqsSend {

	@Autowired
	SqsService sqsService;
	
	@Resource
	CommonConfig.SqsConfig sqsConfig;

	/**
	 * Only the part before the first underscore is used in paths: a profile of abc_def yields
	 * /rpa/dcs/abc.
	 */
	@Value("${spring.profiles.active}")
	private String env;

	/**
	 * SQS发送数据
	 * @param sqsMsgTmp
	 * @param account
	 */
	public void sendSQSMessageHandle(String sqsMsgTmp, AccountTemplateDO account) {
		try{
			if(!CommonConfig.SQS_PLUGINS_ENABLE || sqsConfig == null || sqsConfig.getType() == null){
				return;
			}

			String billType = account.getBillsType();
			Map<String,String> SQSMap = sqsConfig.getType();

			// The queue name is looked up by the account's bill type, and types without an entry
			// send nothing.
			if(SQSMap.containsKey(billType)) {
				Map<String, String> header = new HashMap();
				String uuid = UUID.randomUUID().toString();
				header.put("uuid",uuid);
				header.put("collectionId",account.getAccountName());
				header.put("supplierTenantCode",account.getProjectKey());
				header.put("retailerTenantCode",account.getRetailKey());
				header.put("collectDate", DateUtils.dateToLongString(new Date()));
				header.put("documentType",account.getBillsType());

				JSONArray arr = new JSONArray();
				// The input must be a JSON object with filePath and filePathName. If either is
				// missing, replace is called on null and the outer catch logs the failure with
				// nothing sent.
				JSONObject json = JSONObject.parseObject(sqsMsgTmp);
				// For example, /data/pdp_data/a.csv under profile abc_def becomes
				// /rpa/dcs/abc/a.csv.
				json.put("filePath", json.getString("filePath").replace("/data/pdp_data", "/rpa/dcs/" + env.split("_")[0]));
				json.put("filePathName", json.getString("filePathName").replace("/data/pdp_data", "/rpa/dcs/" + env.split("_")[0]));
				arr.add(json);

				sqsMsgTmp = arr.toJSONString();

				XxlJobLogger.log("sqs service uuid={}, msg={}", uuid, sqsMsgTmp);
				Result sendStrMsg = sqsService.sendStrMsg(SQSMap.get(billType), sqsMsgTmp, header);
				XxlJobLogger.log("send sqs queue={}, uuid={}, result={}", SQSMap.get(billType), uuid, sendStrMsg.isSuc());

			}
		}catch (Exception e){
			XxlJobLogger.log("SQS发送异常" + e);
		}
	}

	/**
	 * SQS发送PDF数据
	 * @param pdfFilePath 文件路径
	 * @param pdfFileName 文件名称
	 */
	public void sendPDFSQSMessageHandle(String pdfFilePath, String pdfFileName, AccountTemplateDO account) {
		try{
			if(!CommonConfig.SQS_PLUGINS_ENABLE || sqsConfig == null || sqsConfig.getType() == null){
				return;
			}

			// PDF messages always use the queue under the fixed pdf key, while the header still
			// carries the account's own bill type.
			String billType = "pdf";
			Map<String,String> SQSMap = sqsConfig.getType();
			String pdfQueue = SQSMap.get(billType);

			if(StringUtils.isNotBlank(pdfQueue)) {
				// An HTML file is announced under its PDF name, so r.html becomes r.pdf. Only the
				// path is remapped below, not the name.
				pdfFileName = pdfFileName.endsWith(".html") ? pdfFileName.replace(".html", ".pdf") : pdfFileName;
				Map<String, String> header = new HashMap();
				String createTime = DateUtils.dateToLongString(new Date());
				String uuid = UUID.randomUUID().toString();
				header.put("uuid",uuid);
				header.put("collectionId",account.getAccountName());
				header.put("supplierTenantCode",account.getProjectKey());
				header.put("retailerTenantCode",account.getRetailKey());
				header.put("collectDate",createTime);
				header.put("documentType",account.getBillsType());

				JSONArray arr = new JSONArray();

				JSONObject json = new JSONObject();
				json.put("projectKey", account.getProjectKey());
				json.put("retailKey", account.getRetailKey());
				json.put("billsType", account.getBillsType());
				json.put("accountName", account.getAccountName());
				json.put("orderNo", account.getOrderNo());
				json.put("pdfFilePath", pdfFilePath.replace("/data/pdp_data", "/rpa/dcs/" + env.split("_")[0]));
				json.put("pdfFileName", pdfFileName);
				json.put("pdfFileUrl", "");
				json.put("createTime", createTime);

				arr.add(json);

				XxlJobLogger.log("sqs service uuid={}, msg={}", uuid, arr.toJSONString());
				Result sendStrMsg = sqsService.sendStrMsg(pdfQueue, arr.toJSONString(), header);
				XxlJobLogger.log("send sqs queue={}, uuid={}, result={}", pdfQueue, uuid, sendStrMsg.isSuc());

			}
		}catch (Exception e){
			XxlJobLogger.log("SQS发送异常" + e);
		}
	}


}
