package kd.hr.hbp.business.service.complexobj.algox.parser.specific;

/**
 * AlgoXPagingOptimizeParser
 */
public class AlgoXPagingOptimizeParser {
}
