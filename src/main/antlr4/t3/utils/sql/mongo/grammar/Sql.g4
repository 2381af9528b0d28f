/*
 * SQLite-like SQL script grammar for the SQL to MongoDB translator (t3.utils.sqlmongo).
 * Only SELECT is translated; the other statements are parsed just far enough to be rejected
 * with their name. Keywords are case-insensitive.
 */
grammar Sql;

options { caseInsensitive = true; }

// script

root
 : statementBody
 ;

// EOF stays in here so that visiting root yields the body's result
statementBody
 : part* EOF
 ;

part
 : statementList
 | unexpectedInput
 ;

statementList
 : ';'* ( statement | explainStatement ) ( ';'+ ( statement | explainStatement ) )* ';'*
 ;

explainStatement
 : K_EXPLAIN ( K_QUERY K_PLAN )? statement
 ;

unexpectedInput
 : UNEXPECTED_CHAR+
 ;

statement
 : compoundSelect
 | selectStmt
 | insertStmt
 | updateStmt
 | updateLimitedStmt
 | deleteStmt
 | deleteLimitedStmt
 | alterTableStmt
 | analyzeStmt
 | attachStmt
 | beginStmt
 | commitStmt
 | createIndexStmt
 | createTableStmt
 | createTriggerStmt
 | createViewStmt
 | createVirtualTableStmt
 | detachStmt
 | dropIndexStmt
 | dropTableStmt
 | dropTriggerStmt
 | dropViewStmt
 | pragmaStmt
 | reindexStmt
 | releaseStmt
 | rollbackStmt
 | savepointStmt
 | vacuumStmt
 ;

// SELECT

compoundSelect
 : selectCore ( compoundOperator selectCore )+ orderingTerms? limitClause?
 ;

selectStmt
 : withClause? selectCore ( compoundOperator selectCore )* orderingTerms? limitClause?
 ;

selectCore
 : K_SELECT ( distinctKeyword | K_ALL )? resultColumns
   ( fromKeyword ( qualifiedTableName ( ',' qualifiedTableName )* | joinClause ) )?
   whereExpr? groupByClause?                                                     # simpleSelect
 ;

// Other select shapes the converter has methods for; no statement above produces them.
selectFrom
 : innerSelect orderingTerms? limitClause?
 ;

innerSelect
 : selectCore
 ;

selectUnion
 : unionPart ( compoundOperator unionPart )* orderingTerms? limitClause?
 ;

unionPart
 : selectFromTable
 ;

selectFromTable
 : K_SELECT distinctKeyword? resultColumns fromKeyword ( qualifiedTableName | joinClause ) whereExpr? groupByClause?
 ;

compoundOperator
 : K_UNION K_ALL?
 | K_INTERSECT
 | K_EXCEPT
 ;

withClause
 : K_WITH K_RECURSIVE? name K_AS '(' selectStmt ')' ( ',' name K_AS '(' selectStmt ')' )*
 ;

resultColumns
 : resultColumn ( ',' resultColumn )*
 ;

resultColumn
 : '*'
 | tableName '.' '*'
 | expr ( K_AS? columnAlias )?
 ;

qualifiedTableName
 : tableName ( K_AS? tableAlias )? indexedBy?
 ;

indexedBy
 : K_INDEXED K_BY name
 | K_NOT K_INDEXED
 ;

joinClause
 : qualifiedTableName ( joinOperator qualifiedTableName joinConstraint? )+
 ;

joinOperator
 : K_NATURAL? ( K_LEFT K_OUTER? | K_INNER | K_CROSS )? K_JOIN
 ;

joinConstraint
 : K_ON expr
 | K_USING '(' name ( ',' name )* ')'
 ;

whereExpr
 : K_WHERE expr
 ;

// no HAVING: the translator has nothing to put it in
groupByClause
 : K_GROUP K_BY groupByColumn ( ',' groupByColumn )*
 ;

groupByColumn
 : expr
 ;

orderingTerms
 : K_ORDER K_BY orderingTerm ( ',' orderingTerm )*
 ;

orderingTerm
 : expr collation? ( K_ASC | desc )?
 ;

limitClause
 : K_LIMIT expr ( ( K_OFFSET | ',' ) expr )?
 ;

// rejected statements

insertStmt        : ( K_INSERT | K_REPLACE ) unsupported ;
updateStmt        : K_UPDATE qualifiedTableName K_SET columnName '=' expr ( ',' columnName '=' expr )* whereExpr? ;
updateLimitedStmt : K_UPDATE qualifiedTableName K_SET columnName '=' expr ( ',' columnName '=' expr )* whereExpr? orderingTerms? limitClause ;
deleteStmt        : K_DELETE K_FROM qualifiedTableName whereExpr? ;
deleteLimitedStmt : K_DELETE K_FROM qualifiedTableName whereExpr? orderingTerms? limitClause ;
alterTableStmt    : K_ALTER K_TABLE unsupported ;
analyzeStmt       : K_ANALYZE unsupported ;
attachStmt        : K_ATTACH unsupported ;
beginStmt         : K_BEGIN unsupported ;
commitStmt        : ( K_COMMIT | K_END ) unsupported ;
createIndexStmt   : K_CREATE K_UNIQUE? K_INDEX unsupported ;
createTableStmt   : K_CREATE ( K_TEMP | K_TEMPORARY )? K_TABLE unsupported ;
createTriggerStmt : K_CREATE ( K_TEMP | K_TEMPORARY )? K_TRIGGER unsupported ;
createViewStmt    : K_CREATE ( K_TEMP | K_TEMPORARY )? K_VIEW unsupported ;
createVirtualTableStmt : K_CREATE K_VIRTUAL K_TABLE unsupported ;
detachStmt        : K_DETACH unsupported ;
dropIndexStmt     : K_DROP K_INDEX unsupported ;
dropTableStmt     : K_DROP K_TABLE unsupported ;
dropTriggerStmt   : K_DROP K_TRIGGER unsupported ;
dropViewStmt      : K_DROP K_VIEW unsupported ;
pragmaStmt        : K_PRAGMA unsupported ;
reindexStmt       : K_REINDEX unsupported ;
releaseStmt       : K_RELEASE unsupported ;
rollbackStmt      : K_ROLLBACK unsupported ;
savepointStmt     : K_SAVEPOINT unsupported ;
vacuumStmt        : K_VACUUM unsupported ;

// the rest of a statement, up to the next ';'
unsupported
 : ~';'*
 ;

// expressions: earlier alternatives bind tighter

expr
 : literalValue                                                                  # literalExpr
 | BIND_PARAMETER                                                                # bindParamExpr
 | functionName '(' ( distinctKeyword? exprList | '*' )? ')'                     # functionExpr
 | '(' expr ')'                                                                  # parenExpr
 | ( notKeyword? K_EXISTS )? '(' selectStmt ')'                                  # subqueryExpr
 | K_CASE expr? ( K_WHEN expr K_THEN expr )+ ( K_ELSE expr )? K_END              # caseExpr
 | K_RAISE '(' ( K_IGNORE | ( K_ROLLBACK | K_ABORT | K_FAIL ) ',' STRING_LITERAL ) ')'   # raiseExpr
 | name                                                                          # columnExpr
 | unaryOperator expr                                                            # unaryExpr
 | expr K_COLLATE name                                                           # collateExpr
 | expr ( '||' | '*' | '/' | '%' | '+' | '-' | '<<' | '>>' | '&' | '|' ) expr    # operationExpr
 | expr ( '<' | '<=' | '>' | '>=' | '=' | '==' | '!=' | '<>' ) expr              # comparisonExpr
 | expr K_IS notKeyword? expr                                                    # equalityExpr
 | expr ( K_ISNULL | notNullKeyword | notKeyword K_NULL )                        # isExpr
 | expr notKeyword? ( likeKeyword | globKeyword | regexpKeyword | matchKeyword ) ( expr escapeKeyword )? expr   # likeExpr
 | expr notKeyword? K_BETWEEN expr K_AND expr                                    # betweenExpr
 | expr notKeyword? K_IN ( '(' ( selectStmt | exprList )? ')' | tableName )      # inExpr
 | notKeyword expr                                                               # unaryExpr
 // the first AND after BETWEEN belongs to the BETWEEN
 | expr {!(_ctx.getParent() instanceof BetweenExprContext && ((BetweenExprContext) _ctx.getParent()).K_AND() == null)}? K_AND expr   # andExpr
 | expr K_OR expr                                                                # orExpr
 ;

exprList
 : expr ( ',' expr )*
 ;

literalValue
 : numericLiteral
 | stringLiteral
 | blobLiteral
 | nullKeyword
 | currentTimeKeyword
 | currentDateKeyword
 | currentTimestampKeyword
 | booleanLiteral
 ;

// a name: bare or quoted identifier, string, or a name in parentheses
name
 : identifier
 | STRING_LITERAL
 | '(' name ')'
 ;

// a dotted column path, head first
columnName
 : identifier ( '.' columnName )?
 ;

// a dotted path such as address.city is one identifier, as MongoDB names nested fields
identifier   : IDENTIFIER ( '.' IDENTIFIER )* ;
tableName    : name ;
tableAlias   : name ;
columnAlias  : name ;
functionName : name ;
collation    : K_COLLATE name ;
desc         : K_DESC ;

unaryOperator : '-' | '+' | '~' ;

numericLiteral          : NUMERIC_LITERAL ;
stringLiteral           : STRING_LITERAL ;
blobLiteral             : BLOB_LITERAL ;
booleanLiteral          : K_TRUE | K_FALSE ;
nullKeyword             : K_NULL ;
currentTimeKeyword      : K_CURRENT_TIME ;
currentDateKeyword      : K_CURRENT_DATE ;
currentTimestampKeyword : K_CURRENT_TIMESTAMP ;
notKeyword              : K_NOT ;
notNullKeyword          : K_NOTNULL ;
likeKeyword             : K_LIKE ;
globKeyword             : K_GLOB ;
regexpKeyword           : K_REGEXP ;
matchKeyword            : K_MATCH ;
escapeKeyword           : K_ESCAPE ;
distinctKeyword         : K_DISTINCT ;
fromKeyword             : K_FROM ;

// keywords

K_ABORT : 'ABORT' ;
K_ALL : 'ALL' ;
K_ALTER : 'ALTER' ;
K_ANALYZE : 'ANALYZE' ;
K_AND : 'AND' ;
K_AS : 'AS' ;
K_ASC : 'ASC' ;
K_ATTACH : 'ATTACH' ;
K_BEGIN : 'BEGIN' ;
K_BETWEEN : 'BETWEEN' ;
K_BY : 'BY' ;
K_CASE : 'CASE' ;
K_COLLATE : 'COLLATE' ;
K_COMMIT : 'COMMIT' ;
K_CREATE : 'CREATE' ;
K_CROSS : 'CROSS' ;
K_CURRENT_DATE : 'CURRENT_DATE' ;
K_CURRENT_TIME : 'CURRENT_TIME' ;
K_CURRENT_TIMESTAMP : 'CURRENT_TIMESTAMP' ;
K_DELETE : 'DELETE' ;
K_DESC : 'DESC' ;
K_DETACH : 'DETACH' ;
K_DISTINCT : 'DISTINCT' ;
K_DROP : 'DROP' ;
K_ELSE : 'ELSE' ;
K_END : 'END' ;
K_ESCAPE : 'ESCAPE' ;
K_EXCEPT : 'EXCEPT' ;
K_EXISTS : 'EXISTS' ;
K_EXPLAIN : 'EXPLAIN' ;
K_FAIL : 'FAIL' ;
K_FALSE : 'FALSE' ;
K_FROM : 'FROM' ;
K_GLOB : 'GLOB' ;
K_GROUP : 'GROUP' ;
K_IGNORE : 'IGNORE' ;
K_IN : 'IN' ;
K_INDEX : 'INDEX' ;
K_INDEXED : 'INDEXED' ;
K_INNER : 'INNER' ;
K_INSERT : 'INSERT' ;
K_INTERSECT : 'INTERSECT' ;
K_IS : 'IS' ;
K_ISNULL : 'ISNULL' ;
K_JOIN : 'JOIN' ;
K_LEFT : 'LEFT' ;
K_LIKE : 'LIKE' ;
K_LIMIT : 'LIMIT' ;
K_MATCH : 'MATCH' ;
K_NATURAL : 'NATURAL' ;
K_NOT : 'NOT' ;
K_NOTNULL : 'NOTNULL' ;
K_NULL : 'NULL' ;
K_OFFSET : 'OFFSET' ;
K_ON : 'ON' ;
K_OR : 'OR' ;
K_ORDER : 'ORDER' ;
K_OUTER : 'OUTER' ;
K_PLAN : 'PLAN' ;
K_PRAGMA : 'PRAGMA' ;
K_QUERY : 'QUERY' ;
K_RAISE : 'RAISE' ;
K_RECURSIVE : 'RECURSIVE' ;
K_REGEXP : 'REGEXP' ;
K_REINDEX : 'REINDEX' ;
K_RELEASE : 'RELEASE' ;
K_REPLACE : 'REPLACE' ;
K_ROLLBACK : 'ROLLBACK' ;
K_SAVEPOINT : 'SAVEPOINT' ;
K_SELECT : 'SELECT' ;
K_SET : 'SET' ;
K_TABLE : 'TABLE' ;
K_TEMP : 'TEMP' ;
K_TEMPORARY : 'TEMPORARY' ;
K_THEN : 'THEN' ;
K_TRIGGER : 'TRIGGER' ;
K_TRUE : 'TRUE' ;
K_UNION : 'UNION' ;
K_UNIQUE : 'UNIQUE' ;
K_UPDATE : 'UPDATE' ;
K_USING : 'USING' ;
K_VACUUM : 'VACUUM' ;
K_VIEW : 'VIEW' ;
K_VIRTUAL : 'VIRTUAL' ;
K_WHEN : 'WHEN' ;
K_WHERE : 'WHERE' ;
K_WITH : 'WITH' ;

// other tokens

// bare words, `back-quoted` (`` for a back-quote) and [bracketed]
IDENTIFIER
 : '`' ( ~'`' | '``' )* '`'
 | '[' ~']'* ']'
 | [A-Z_] [A-Z_0-9]*
 ;

NUMERIC_LITERAL
 : DIGIT+ ( '.' DIGIT* )? ( 'E' [-+]? DIGIT+ )?
 | '.' DIGIT+ ( 'E' [-+]? DIGIT+ )?
 ;

BIND_PARAMETER
 : '?' DIGIT*
 | [:@$] [A-Z_0-9]+
 ;

// '..' and ".." (a doubled quote stands for the quote)
STRING_LITERAL
 : '\'' ( ~'\'' | '\'\'' )* '\''
 | '"' ( ~'"' | '""' )* '"'
 ;

BLOB_LITERAL
 : 'X' '\'' [0-9A-F]* '\''
 ;

SINGLE_LINE_COMMENT
 : '--' ~[\r\n]* -> channel(HIDDEN)
 ;

MULTILINE_COMMENT
 : '/*' .*? ( '*/' | EOF ) -> channel(HIDDEN)
 ;

SPACES
 : [ \u000B\t\r\n] -> channel(HIDDEN)
 ;

UNEXPECTED_CHAR
 : .
 ;

fragment DIGIT : [0-9] ;
