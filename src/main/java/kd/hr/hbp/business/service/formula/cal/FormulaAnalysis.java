/*
 * Compiles function and formula source text into classes at runtime with Javassist and returns
 * instances of them. getFunctionExecuteInstance turns one FunctionItem into a subclass of
 * HRBaseFunction, with a getName method, the function's own method, and an exec wrapper whose
 * argument conversions come from transferParamType. getFormulaExecuteInstance builds a
 * FormulaParse subclass in a fresh pool from getInitPool: function methods go in first, then one
 * method per formula, then a calculate method that calls the formula methods in list order.
 * generateClassName and generateClassNameHash derive a class-name key from the same source text,
 * and shaStr hex-encodes the digest.
 */
package kd.hr.hbp.business.service.formula.cal;

import com.google.common.collect.Sets;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.formula.excel.UDFunction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.function.HRBaseFunction;
import kd.hr.hbp.business.service.formula.cal.template.FormulaParse;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ParamItem;
import kd.hr.hbp.business.service.formula.enums.FunctionErrorCodeEnum;
import kd.hr.hbp.common.exception.HRException;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections4.CollectionUtils;

public class FormulaAnalysis {

	private static final Log log = LogFactory.getLog(FormulaAnalysis.class);

	/**
	 * Lookup table from a nibble value 0–15 to its uppercase hex digit, used by shaStr.
	 */
	protected static char[] hex = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C',
			'D', 'E', 'F' };

	/**
	 * Generated formula classes are named this prefix plus the caller's key plus "Impl", and
	 * extend this class.
	 */
	private static final String CLASS_NAME = "kd.hr.hbp.business.service.formula.cal.template.FormulaParse";

	/**
	 * Generated function classes extend this class and are named this prefix plus the function's
	 * define value plus "Impl".
	 */
	private static final String CLASS_NAME_FUNCTION = "kd.hr.hbp.business.function.HRBaseFunction";

	/**
	 * Shared by every getFunctionExecuteInstance call; its import list is cleared and refilled on
	 * each call, which is why that method is synchronized.
	 */
	private static final ClassPool POOL = new ClassPool(true);

	// 计算类和函数类公共引用的包
	private static final Set<String> FORMULA_IMPORT_PACKAGE = Sets.newHashSetWithExpectedSize(16);

	static {
		// 公共包
		FORMULA_IMPORT_PACKAGE.add(FormulaParse.class.getPackage().getName());
		FORMULA_IMPORT_PACKAGE.add(FunctionErrorCodeEnum.class.getPackage().getName());
		// Javassist's importPackage accepts fully qualified class names as well as package names,
		// so single classes and whole packages are mixed in this set.
		FORMULA_IMPORT_PACKAGE.add("java.math");
		FORMULA_IMPORT_PACKAGE.add("java.time");
		FORMULA_IMPORT_PACKAGE.add("java.text.SimpleDateFormat");
		FORMULA_IMPORT_PACKAGE.add("java.util");
		FORMULA_IMPORT_PACKAGE.add("java.lang");
		FORMULA_IMPORT_PACKAGE.add("java.lang.Double");
		FORMULA_IMPORT_PACKAGE.add("java.util.Date");
		FORMULA_IMPORT_PACKAGE.add("java.util.List");
		FORMULA_IMPORT_PACKAGE.add("java.util.Calendar");
		FORMULA_IMPORT_PACKAGE.add("kd.hr.hbp.business.service.formula.cal");
		FORMULA_IMPORT_PACKAGE.add("kd.hr.hbp.business.service.formula.cal.formula.enums.FunctionErrorCodeEnum");
		FORMULA_IMPORT_PACKAGE.add("kd.bos.dataentity.entity.DynamicObject");
		FORMULA_IMPORT_PACKAGE.add("kd.hr.hbp.common.util.HRDateTimeUtils");
		FORMULA_IMPORT_PACKAGE.add("kd.bos.exception.ErrorCode");
		FORMULA_IMPORT_PACKAGE.add("com.alibaba.fastjson.JSONObject");
		FORMULA_IMPORT_PACKAGE.add("kd.bos.dataentity.serialization.SerializationUtils");
		FORMULA_IMPORT_PACKAGE.add("kd.bos.exception.KDBizException");
		FORMULA_IMPORT_PACKAGE.add("kd.hr.hbp.business.service.formula.cal.template.FormulaLog");
		FORMULA_IMPORT_PACKAGE.add(HRBaseFunction.class.getPackage().getName());
		FORMULA_IMPORT_PACKAGE.add("org.joda.time.DateTime");
		// 加载父类
		POOL.insertClassPath(new ClassClassPath(HRBaseFunction.class));
	}

	public synchronized static UDFunction getFunctionExecuteInstance(FunctionItem fun)
			throws CannotCompileException, NotFoundException, HRException {
		// Resets the shared pool's imports so business packages from an earlier function do not
		// stay visible while this one compiles; Javassist keeps java.lang regardless.
		POOL.clearImportedPackages();
		for (String packageName : FORMULA_IMPORT_PACKAGE) {
			POOL.importPackage(packageName.trim());
		}
		// 业务包
		if (CollectionUtils.isNotEmpty(fun.getImportPackages())) {
			for (String packageName : fun.getImportPackages()) {
				POOL.importPackage(packageName.trim());
			}
		}
		// 类加载器
		ClassLoader classLoader = new MyClassLoader(FormulaAnalysis.class.getClassLoader());
		// 创建类
		String classNameImp = CLASS_NAME_FUNCTION + fun.getDefine() + "Impl";
		// POOL.get finds HRBaseFunction through the class path inserted in the static block.
		// Example: define "Sum" gives the class name
		// kd.hr.hbp.business.function.HRBaseFunctionSumImpl.
		CtClass ctClass = POOL.makeClass(classNameImp, POOL.get(CLASS_NAME_FUNCTION));
		// getName returns the funkey, the same name the exec wrapper below uses to call the
		// function.
		String executeBodyCode = String.format(" public String getName() { return \"%s\";}", fun.getFunkey());
		CtMethod nameMethod = CtNewMethod.make(executeBodyCode, ctClass);
		ctClass.addMethod(nameMethod);
		// funcexp holds a complete method declaration. It has to be added before exec is compiled,
		// because Javassist resolves the call inside exec against methods already on the class.
		CtMethod newMethod = CtNewMethod.make(fun.getFuncexp(), ctClass);
		// 方法先添加到类中
		ctClass.addMethod(newMethod);
		// 构建 public Object exec(Object[] objects) 方法
		StringBuilder params = new StringBuilder();
		// params receives the comma-separated argument expressions, and the return value holds
		// statements that must run before the call (array building).
		String methodBody = transferParamType(fun, params);
		// %1s behaves like %s here. Example: funkey "add" with NUM and TEXT params gives exec
		// returning add(objects[0] converted to BigDecimal, objects[1] converted to String).
		String executeFunCode = String.format("	public Object exec(Object[] objects) {%1s return %2s(%3s);}",
				methodBody, fun.getFunkey(), params);
		CtMethod callMethod = CtNewMethod.make(executeFunCode, ctClass);
		ctClass.addMethod(callMethod);
		Class clazz = null;
		try {
			// 生成函数实例
			clazz = ctClass.toClass(classLoader, classLoader.getClass().getProtectionDomain());
			return (UDFunction) clazz.newInstance();
		} catch (VerifyError ex) {
			// A bytecode verification failure is reported with the function id; the reflection
			// failures below are rethrown unchecked.
			throw new HRException(
					MessageFormat.format(
							ResManager.loadKDString("计算类“{0}”生成失败，错误信息为：{1}。", "FormulaAnalysis_1",
									"hrmp-hbp-business", new Object[0]),
							fun.getId(), ex.getMessage()),
					ex);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} finally {
			// Runs on success and failure alike: detaching drops the CtClass from the pool so a
			// later makeClass with the same name starts fresh.
			ctClass.detach();
			ctClass.defrost();
		}
	}

	/**
	 * 方法入参类型转换
	 * 
	 * @param fun    函数
	 * @param params 调用参数表达式
	 * @return 参数转换所需的前置代码
	 */
	private static String transferParamType(FunctionItem fun, StringBuilder params) {
		// Each parameter at index i becomes an expression over objects[i] that keeps the value if
		// it already has the target type and otherwise converts String.valueOf(objects[i]); array
		// types consume the whole objects array instead.
		StringBuilder methodBody = new StringBuilder();

		// 依次把DO对象转换成计算的类型
		for (int i = 0; i < fun.getParams().size(); i++) {
			ParamItem paramItem = fun.getParams().get(i);
			switch (paramItem.getParamDataType()) {
			case NUM:
				// Example: objects[0] = "3.5" is not a BigDecimal, so it becomes
				// BigDecimal.valueOf(3.5); a null element becomes the text "null", which
				// Double.parseDouble rejects with NumberFormatException.
				params.append(" objects[").append(i);
				params.append("]").append(" instanceof BigDecimal ? (BigDecimal)").append(" objects[").append(i);
				params.append("]:BigDecimal.valueOf(Double.parseDouble(String.valueOf(objects[");
				params.append(i);
				params.append("])))");
				break;
			case TEXT:
				params.append(" objects[").append(i);
				params.append("] instanceof String ? (String)").append(" objects[").append(i);
				params.append("]:String.valueOf(objects[");
				params.append(i);
				params.append("])");
				break;
			case BOOLEAN:
				params.append(" objects[").append(i);
				params.append("] instanceof Boolean ? (Boolean)").append(" objects[").append(i);
				// Boolean.valueOf gives true only for the text "true" (any case), so every other
				// value, null included, becomes false.
				params.append("]:Boolean.valueOf(String.valueOf(objects[");
				params.append(i);
				params.append("]))");
				break;
			case DATE:
			case DATETIME:
				params.append(" objects[").append(i);
				params.append("] instanceof Date ? (Date)").append(" objects[").append(i);
				params.append("]:HRDateTimeUtils.parseDateLocal(String.valueOf(objects[");
				params.append(i);
				params.append("]))");
				break;
			case INT:
				params.append(" objects[").append(i);
				params.append("] instanceof Integer ? (Integer)").append(" objects[").append(i);
				params.append("]:Integer.valueOf(String.valueOf(objects[");
				params.append(i);
				params.append("]))");
				break;
			case OBJECT:
				// 这个是自定义值，强转为Object即可
				params.append(" objects[");
				// Passed through unconverted.
				params.append(i);
				params.append("] ");
				break;
			case ARRAY_NUM:
				// Every element of objects is converted, not only the one at index i, so this
				// parameter receives all call arguments.
				methodBody.append(" BigDecimal[] decimalArr = new BigDecimal[objects.length];");
				methodBody.append("  for (int k = 0; k < objects.length; k++) {");
				methodBody.append(" decimalArr[k]=BigDecimal.valueOf(Double.parseDouble(String.valueOf(objects[k]))); }");
				params.append("decimalArr");
				break;
			case ARRAY_STRING:
				methodBody.append(" String[] stringArr = new String[objects.length];");
				methodBody.append("  for (int k = 0; k < objects.length; k++) {");
				methodBody.append(" stringArr[k]=String.valueOf(objects[k]); }");
				params.append("stringArr");
				break;
			case ARRAY_DATE:
				methodBody.append(" Date[] dateArr = new Date[objects.length];");
				methodBody.append("  for (int k = 0; k < objects.length; k++) {");
				methodBody.append(
						" dateArr[k]=objects[k] instanceof Date ? (Date)objects[k]:HRDateTimeUtils.parseDateLocal(String.valueOf(objects[k]));}");
				params.append("dateArr");
				break;
			case ARRAY_INT:
				methodBody.append(" Integer[] intArr = new Integer[objects.length];");
				methodBody.append("  for (int k = 0; k < objects.length; k++) {");
				methodBody.append(" intArr[k]=Integer.valueOf(String.valueOf(objects[k])); }");
				params.append("intArr");
				break;
			case ARRAY_OBJECT:
				// The raw argument array is passed as it stands.
				params.append("objects");
				break;
			default:
				break;
			}
			// A separator is added after every parameter except the last, giving "a , b , c".
			if (i < fun.getParams().size() - 1) {
				params.append(" , ");
			}
		}
		return methodBody.toString();
	}

	public static FormulaParse getFormulaExecuteInstance(String formulaClassName, List<FormulaVO> formulaInfoList,
			List<FunctionVO> fcDetailList) throws HRException, CannotCompileException, NotFoundException {
		// An empty key means there is nothing to compile, and null is returned.
		if (HRStringUtils.isEmpty(formulaClassName)) {
			return null;
		}
		// Unlike the function path, each formula class gets its own pool, so no shared state needs
		// locking here.
		ClassPool pool = getInitPool(fcDetailList);
		// 加载父类
		pool.insertClassPath(new ClassClassPath(FormulaParse.class));

		ClassLoader classLoader = new MyClassLoader(FormulaAnalysis.class.getClassLoader());
		String classNameImp = CLASS_NAME + formulaClassName + "Impl";
		// Example: key "ABC" gives
		// kd.hr.hbp.business.service.formula.cal.template.FormulaParseABCImpl.
		CtClass ctClass = pool.makeClass(classNameImp, pool.get(CLASS_NAME));
		// 创建函数执行方法
		generateFuncMethods(fcDetailList, ctClass);
		// 获取所有公式，将其转换成方法，生成类文件
		StringBuffer executeFunBody = new StringBuffer();
		// Function methods are already on the class at this point, so formula bodies that call
		// them compile.
		generateFormulaMethods(formulaInfoList, ctClass, executeFunBody);
		// 构建 public void calculate() 方法
		String executeFunCode = String.format("	public void calculate(){\n%s\n}", executeFunBody.toString());
		CtMethod newMethod = CtNewMethod.make(executeFunCode, ctClass);
		ctClass.addMethod(newMethod);
		Class clazz = null;
		try {
			// Failures while defining or instantiating the class are logged and wrapped with the
			// class key.
			clazz = ctClass.toClass(classLoader, classLoader.getClass().getProtectionDomain());
			return (FormulaParse) clazz.newInstance();
		} catch (VerifyError | InstantiationException | IllegalAccessException ex) {
			log.error("计算类{}生成失败", formulaClassName, ex);
			throw new HRException(
					MessageFormat.format(
							ResManager.loadKDString("计算类“{0}”生成失败，错误信息为：{1}。", "FormulaAnalysis_1",
									"hrmp-hbp-business", new Object[0]),
							formulaClassName, ex.getMessage()),
					ex);
		} finally {
			// Releases the CtClass from this call's pool even when generation fails.
			ctClass.detach();
			ctClass.defrost();
		}
	}

	/**
	 * 生成公式对应的方法体
	 * 
	 * @param formulas      公式DO
	 * @param ctClass       ctClass
	 * @param executeFunBody 执行方法的方法体
	 */
	private static void generateFormulaMethods(List<FormulaVO> formulas, CtClass ctClass, StringBuffer executeFunBody)
			throws HRException {
		// 将每个公式生成一个方法
		StringBuilder formulaFunCode = new StringBuilder();
		// The index i counts skipped formulas too, so method names stay unique even if two
		// formulas share an id.
		int len = formulas.size();
		for (int i = 0; i < len; i++) {
			FormulaVO formulaInfo = formulas.get(i);
			if (StringUtils.isEmpty(formulaInfo.getExecuteCode())) {
				continue;
			}
			try {
				log.info("create formula method,formula name:{}", formulaInfo.getName());
				// Example: i = 2 and id 1001 give the method formula_2_1001(), and calculate gets
				// the line formula_2_1001();.
				formulaFunCode.append(String.format("	public void formula_%s_%s(){\n%s\n}\n", i,
						String.valueOf(formulaInfo.getId()), formulaInfo.getExecuteCode()));
				executeFunBody
						.append(String.format("\n	formula_%s_%s();", i, String.valueOf(formulaInfo.getId())));
				// formulaFunCode holds only this formula's method, because it is emptied in
				// finally after each iteration.
				CtMethod newMehtod = CtNewMethod.make(formulaFunCode.toString(), ctClass);
				ctClass.addMethod(newMehtod);
			} catch (Exception ex) {
				log.error("create formula method{}fail", formulaInfo.getName(), ex);
				// Any compile failure stops generation and names the formula in the error.
				throw new HRException(MessageFormat.format(
						ResManager.loadKDString("计算公式“{0}”生成失败，错误信息为：{1}。", "FormulaAnalysis_2", "hrmp-hbp-business",
								new Object[0]),
						formulaInfo.getName(), ex.getMessage()), ex);
			} finally {
				formulaFunCode.setLength(0);
			}
		}
	}

	/**
	 * 计算类里面包含函数执行DO
	 * 
	 * @param fcDetailList 函数执行DO
	 * @param ctClass      计算类ctClass
	 */
	private static void generateFuncMethods(List<FunctionVO> fcDetailList, CtClass ctClass) throws HRException {
		// An empty or null list adds no function methods.
		if (CollectionUtils.isEmpty(fcDetailList)) {
			return;
		}
		Set<String> fcNameSet = Sets.newHashSetWithExpectedSize(fcDetailList.size());
		for (FunctionVO functionVo : fcDetailList) {
			try {
				// Functions repeat by name when called several times; the first definition wins
				// and later ones are not compiled.
				if (fcNameSet.contains(functionVo.getName())) {
					// 多次重复执行的函数只生成一次定义即可
					continue;
				}
				CtMethod newMethod = CtNewMethod.make(functionVo.getExecuteCode(), ctClass);
				ctClass.addMethod(newMethod);
				// The name is recorded only after a successful compile; a failure throws before
				// this point.
				fcNameSet.add(functionVo.getName());
			} catch (Exception ex) {
				log.error("generateFuncMethods{}fail", functionVo.getName(), ex);
				throw new HRException(
						MessageFormat.format(ResManager.loadKDString("函数“{0}”生成失败。错误信息为：{1}。", "FormulaAnalysis_3",
								"hrmp-hbp-business", new Object[0]), functionVo.getName(), ex.getMessage()),
						ex);
			}
		}
	}

	private static ClassPool getInitPool(List<FunctionVO> functionVOList) {
		// Works on a copy of the common import set, so function-specific packages never enter the
		// static set.
		ClassPool pool = new ClassPool(true);
		Set<String> importPackages = Sets.newHashSet(FORMULA_IMPORT_PACKAGE);
		if (Objects.nonNull(functionVOList)) {
			functionVOList.forEach((functionVO) -> {
				if (Objects.nonNull(functionVO.getImportPackages())) {
					// A null import list on a function is skipped.
					importPackages.addAll(functionVO.getImportPackages());
				}
			});
		}
		for (String packageName : importPackages) {
			pool.importPackage(packageName.trim());
		}
		return pool;
	}

	public synchronized static String generateClassNameHash(List<FormulaVO> formulaInfoList,
			List<FunctionVO> fcDetailList) {
		int hashCodeValue = 1;
		// Starts at 31, so with no contributing code the value stays 31 and null is returned
		// below.
		hashCodeValue = 31 * hashCodeValue;

		if (CollectionUtils.isNotEmpty(formulaInfoList)) {
			for (FormulaVO formulaVO : formulaInfoList) {
				if (StringUtils.isEmpty(formulaVO.getExecuteCode())) {
					continue;
				}
				// Polynomial hash over non-empty codes in list order. Example: one code whose
				// hashCode is 5 gives 31 * 31 + 5 = 966. int overflow wraps, so the result can be
				// negative.
				hashCodeValue = 31 * hashCodeValue + formulaVO.getExecuteCode().hashCode();
			}
		}

		if (CollectionUtils.isNotEmpty(fcDetailList)) {
			for (FunctionVO functionVO : fcDetailList) {
				if (StringUtils.isEmpty(functionVO.getExecuteCode())) {
					continue;
				}
				hashCodeValue = 31 * hashCodeValue + functionVO.getExecuteCode().hashCode();
			}
		}
		if (hashCodeValue == 31) {
			log.error("generateClassName_empty");
			return null;
		}
		return String.valueOf(hashCodeValue);
	}

	/**
	 * 生成类名
	 * 
	 * @param formulaInfoList 公式
	 * @param fcDetailList    函数
	 * @return 类名
	 */
	public synchronized static String generateClassName(List<FormulaVO> formulaInfoList, List<FunctionVO> fcDetailList) throws NoSuchAlgorithmException {
		StringBuilder formulaInfo = new StringBuilder();

		if (CollectionUtils.isNotEmpty(formulaInfoList)) {
			for (FormulaVO formulaVO : formulaInfoList) {
				if (StringUtils.isEmpty(formulaVO.getExecuteCode())) {
					continue;
				}
				// Formula codes then function codes are joined without separators, so the same
				// codes in another order give a different key.
				formulaInfo.append(formulaVO.getExecuteCode());
			}
		}

		if (CollectionUtils.isNotEmpty(fcDetailList)) {
			for (FunctionVO functionVO : fcDetailList) {
				if (StringUtils.isEmpty(functionVO.getExecuteCode())) {
					continue;
				}
				formulaInfo.append(functionVO.getExecuteCode());
			}
		}
		// Every code was empty or both lists were empty, so no name is produced.
		if (StringUtils.isEmpty(formulaInfo.toString())) {
			log.error("generateClassName_empty");
			return null;
		}
		String classNameKey = shaStr(formulaInfo.toString());
		formulaInfo.setLength(0);
		return classNameKey;
	}

	/**
	 * Returns the SHA-256 digest of the UTF-8 bytes as 64 uppercase hex characters.
	 */
	public static String shaStr(String sourceStr) throws NoSuchAlgorithmException {
		StringBuilder result = new StringBuilder();
		MessageDigest sha1 = MessageDigest.getInstance("SHA-256");
		sha1.update(sourceStr.getBytes(StandardCharsets.UTF_8));
		byte[] bytes = sha1.digest();
		for (byte b : bytes) {
			// Masking with 0x0F clears the sign bits of negative bytes. Example: byte -1 gives 'F'
			// then 'F'; byte 10 gives '0' then 'A'.
			result.append(hex[(b >>> 4) & 0x0F]);
			result.append(hex[b & 0x0F]);
		}
		return result.toString();
	}

	/**
	 * Returns the static set itself, so changes a caller makes reach every later pool built from
	 * it.
	 */
	public static Set<String> getFormulaImportPackage() {
		return FORMULA_IMPORT_PACKAGE;
	}

}
