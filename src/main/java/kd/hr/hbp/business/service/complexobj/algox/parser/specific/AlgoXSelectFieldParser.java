package kd.hr.hbp.business.service.complexobj.algox.parser.specific;

/**
 * AlgoXSelectFieldParser
 */
public class AlgoXSelectFieldParser {
}
